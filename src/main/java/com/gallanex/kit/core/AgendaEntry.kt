package com.gallanex.kit.core

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID

/**
 * Plain data model for an agenda entry.
 *
 * `timeZone` holds a zone identifier; see [timeZoneValue].
 */
data class AgendaEntry(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val kind: AgendaKind = AgendaKind.live,
    val startsAt: Instant,
    val endsAt: Instant,
    val timeZone: String = ZoneId.systemDefault().id,
    val isAllDay: Boolean = false,
    val city: AgendaCity? = null,
    val location: AgendaPlace? = null,
    val venue: String = "",
    val notes: String = "",
    val flights: List<AgendaFlight> = emptyList(),
) {
    /** Convert the zone identifier into a `ZoneId`, falling back to UTC. */
    val timeZoneValue: ZoneId
        get() = try {
            ZoneId.of(timeZone)
        } catch (e: Exception) {
            // ZoneId.of throws on a malformed or unknown identifier, so this returns UTC rather
            // than an exception. The raw string in timeZone stays unchanged.
            ZoneOffset.UTC
        }
}
