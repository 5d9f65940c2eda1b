/*
 * Holds agenda entries under a schema version and merges an incoming document into this one by id.
 * Both inputs and the result are validated. An incoming entry replaces the entry with a matching
 * id in place; entries with new ids are appended.
 */
package com.gallanex.kit.core

data class AgendaDocument(val schemaVersion: Int = 1, val entries: List<AgendaEntry> = emptyList()) {
    constructor(entries: List<AgendaEntry>) : this(1, entries)

    @Throws(AgendaError::class)
    fun merging(incoming: AgendaDocument): AgendaDocument {
        AgendaImporter.validate(this)
        AgendaImporter.validate(incoming)
        val result = entries.toMutableList()
    
        for (entry in incoming.entries) {
            val index = result.indexOfFirst { it.id == entry.id }
    
            if (index >= 0) result[index] = entry else result.add(entry)
        }
    
        val merged = AgendaDocument(result)
        AgendaImporter.validate(merged)
    
        return merged
    }
}
