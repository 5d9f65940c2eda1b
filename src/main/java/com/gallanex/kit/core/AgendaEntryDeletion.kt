package com.gallanex.kit.core


/**
 * Summary for deleting agenda entries: the IDs, the number of entries
 * and the per-kind counts of the entries whose ID is in the selected set.
 */
data class AgendaEntryDeletion(
    val entryIDs: Set<String>,
    val entryCount: Int,
    val countsByKind: Map<AgendaKind, Int>,
) {
    /**
     * Selected IDs without an entry are dropped. A repeated entry ID counts once in entryIDs but
     * every time in entryCount and countsByKind.
     */
    constructor(entries: List<AgendaEntry>, selectedIDs: Set<String>) : this(
        entryIDs = entries.filter { it.id in selectedIDs }.map { it.id }.toSet(),
        entryCount = entries.count { it.id in selectedIDs },
        countsByKind = entries.filter { it.id in selectedIDs }.groupingBy { it.kind }.eachCount(),
    )
}
