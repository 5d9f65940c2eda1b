/*
 * Deletes the matching event, or returns null if none matches, and drops favorites absent from the
 * remaining document.
 */
package com.gallanex.kit.core

fun ScheduleDocument.deletingEvent(id: String, favorites: Set<String>): ScheduleDeletionResult? {
    if (events.none { it.id == id }) return null
    val document = ScheduleDocument(schemaVersion, events.filter { it.id != id })
    return ScheduleDeletionResult(document, favorites intersect document.sessionFavoriteIDs)
}
