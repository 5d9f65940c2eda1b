/*
 * Holds diary entries and merges another document into them, rejecting same-ID entries whose
 * contents differ.
 */
package com.gallanex.kit.core

data class DiaryDocument(
    val schemaVersion: Int = 1,
    val entries: List<DiaryEntry> = emptyList(),
) {
    @Throws(DiaryError::class)
    fun merging(incoming: DiaryDocument): DiaryDocument {
        DiaryImporter.validate(this)
        DiaryImporter.validate(incoming)
        val existingById = entries.associateBy { it.id }
        incoming.entries.forEach { entry ->
            val current = existingById[entry.id]
            // An identical entry with the same ID is accepted and skipped; only differing contents
            // raise an error.
            if (current != null && current != entry) {
                throw DiaryError(
                    "diary.error.entryConflict",
                    "Entry '${entry.id}' already exists with different contents. Edit the existing entry, or import it using a new ID.",
                    "$.entries[id=${entry.id}]",
                )
            }
        }
        // Existing entries keep their order, and new ones are appended in incoming order.
        val merged = entries + incoming.entries.filterNot { existingById.containsKey(it.id) }
        // The result takes the default schemaVersion of 1 whatever either input carried.
        val document = DiaryDocument(entries = merged)
        DiaryImporter.validate(document)
        return document
    }
}
