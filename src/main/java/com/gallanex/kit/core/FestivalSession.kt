package com.gallanex.kit.core

import java.time.Instant

/** Schedule item linking an artist to a venue. */
public data class FestivalSession(
    val id: String,
    val artistID: String,
    val venueID: String,
    val kind: SessionKind,
    val startsAt: Instant,
    val endsAt: Instant,
    val area: String? = null,
    val notes: String? = null,
) {
    /**
     * Computed on every read rather than stored, so it always carries this session's current id,
     * start and end.
     */
    val timelineItem: TimelineItem get() = TimelineItem(id, startsAt, endsAt)
}
