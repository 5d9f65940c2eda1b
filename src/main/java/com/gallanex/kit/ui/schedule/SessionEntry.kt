/*
 * Pairs a festival event with one of its sessions and recomputes a favorites id, artist name,
 * venue and timeline item from them on every access.
 */
package com.gallanex.kit.ui.schedule

import com.gallanex.kit.core.FestivalEvent
import com.gallanex.kit.core.FestivalSession
import com.gallanex.kit.core.ScheduleFavorites
import com.gallanex.kit.core.TimelineItem
import com.gallanex.kit.core.Venue

data class SessionEntry(
    val event: FestivalEvent,
    val session: FestivalSession,
) {
    val id: String get() = ScheduleFavorites.id(event.id, session.id)
    /**
     * When the event has no artist for the session's artistID, the raw ID is shown instead.
     */
    val artist: String get() = event.artist(session.artistID)?.name ?: session.artistID
    /**
     * Throws NullPointerException when the event has no venue for venueID.
     */
    val venue: Venue get() = event.venue(session.venueID)!!
    val item: TimelineItem get() = TimelineItem(id, session.startsAt, session.endsAt)
}
