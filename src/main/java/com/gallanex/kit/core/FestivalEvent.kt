/*
 * Describes a festival whose sessions are grouped by calendar day in its own time zone, or UTC
 * when the zone ID is invalid. days and sessions(on) both convert local midnights with that zone,
 * so they agree on a day's sessions.
 */
package com.gallanex.kit.core

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

data class FestivalEvent(
    val id: String,
    val name: String,
    val city: String,
    val timeZone: String,
    val venues: List<Venue>,
    val artists: List<Artist>,
    val sessions: List<FestivalSession>
) {
    /** The event's zone, falling back to UTC when the zone ID is invalid. */
    val timeZoneValue: ZoneId
        get() = try { ZoneId.of(timeZone) } catch (e: Exception) { ZoneOffset.UTC }

    val days: List<LocalDate>
        get() {
            val zone = timeZoneValue
            val result = sortedSetOf<LocalDate>()
            sessions.forEach { session ->
                var day = session.startsAt.atZone(zone).toLocalDate()
                // A session touches each day whose local midnight is before its end: 22:00 to
                // 02:00 adds both dates, but ending exactly at midnight adds only the first.
                while (day.atStartOfDay(zone).toInstant() < session.endsAt) {
                    result.add(day)
                    day = day.plusDays(1)
                }
            }
            return result.toList()
        }

    fun sessions(on: LocalDate): List<FestivalSession> {
        val zone = timeZoneValue
        val start = on.atStartOfDay(zone).toInstant()
        val end = on.plusDays(1).atStartOfDay(zone).toInstant()
        // Half-open overlap: a session ending exactly at this day's midnight is excluded.
        return sessions.filter { it.startsAt < end && it.endsAt > start }
            .sortedWith(compareBy<FestivalSession>({ it.startsAt }, { it.id }))
    }

    fun artist(id: String): Artist? = artists.firstOrNull { it.id == id }
    fun venue(id: String): Venue? = venues.firstOrNull { it.id == id }
}
