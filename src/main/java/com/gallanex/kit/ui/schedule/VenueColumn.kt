/*
 * Identifies one schedule column by event, venue and session kind.
 */
package com.gallanex.kit.ui.schedule

import com.gallanex.kit.core.FestivalEvent
import com.gallanex.kit.core.SessionKind
import com.gallanex.kit.core.Venue

internal data class VenueColumn(
    val event: FestivalEvent,
    val venue: Venue,
    val kind: SessionKind,
) {
    /**
     * UTF-8 byte-length prefixes keep different id pairs from joining into the same string.
     */
    val id: String
        get() = "${event.id.toByteArray().size}:${event.id}${venue.id.toByteArray().size}:${venue.id}${kind.raw}"
}
