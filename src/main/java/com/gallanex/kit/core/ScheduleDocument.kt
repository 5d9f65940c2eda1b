/*
 * Merges by event id: incoming events replace same-id events, kept existing events come first, and
 * schemaVersion resets to its default.
 */
package com.gallanex.kit.core

data class ScheduleDocument(
    val schemaVersion: Int = 1,
    val events: List<FestivalEvent>,
) {
    fun merging(incoming: ScheduleDocument): ScheduleDocument {
        val incomingIds = incoming.events.map { it.id }.toSet()
        return ScheduleDocument(
            events = events.filterNot { it.id in incomingIds } + incoming.events,
        )
    }
}
