/*
 * Holds one diary entry as an immutable value, with defaults that give a new random id, empty
 * text, draft status, a default event context and the current time for both timestamps.
 * isMeaningfulContent reports whether the user has typed anything. equals and hashCode cover every
 * field but compare timestamps after normalizing them, so they agree for entries whose times
 * differ only below that precision.
 */
package com.gallanex.kit.core

import java.time.Instant
import java.util.UUID

data class DiaryEntry(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val body: String = "",
    val summary: String = "",
    val tags: List<String> = emptyList(),
    val status: DiaryStatus = DiaryStatus.draft,
    val event: DiaryEventContext = DiaryEventContext(),
    val createdAt: Instant = Instant.now(),
    val updatedAt: Instant = Instant.now(),
) {
    /**
     * True when any text field, event name, city, venue, address or any tag has non-blank content;
     * a title of spaces with tags ["x"] gives true. Event date and id are ignored, so a default
     * entry gives false.
     */
    val isMeaningfulContent: Boolean
        get() = listOf(
            title,
            body,
            summary,
            event.name,
            event.city,
            event.venue,
            event.address,
            *tags.toTypedArray(),
        ).any { it.trim().isNotEmpty() }

    // Timestamps are compared at rounded millisecond precision.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DiaryEntry) return false

        return id == other.id &&
            title == other.title &&
            body == other.body &&
            summary == other.summary &&
            tags == other.tags &&
            status == other.status &&
            event == other.event &&
            createdAt.millisRounded() == other.createdAt.millisRounded() &&
            updatedAt.millisRounded() == other.updatedAt.millisRounded()
    }

    /**
     * Uses the same fields and the same rounded timestamps as equals, so entries that are equal
     * always hash alike.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + body.hashCode()
        result = 31 * result + summary.hashCode()
        result = 31 * result + tags.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + event.hashCode()
        result = 31 * result + createdAt.millisRounded().hashCode()
        result = 31 * result + updatedAt.millisRounded().hashCode()
        return result
    }

    /**
     * Only id, title and status are shown; body, tags, event and timestamps are left out.
     */
    override fun toString(): String = "DiaryEntry(id=$id, title=$title, status=$status)"
}
