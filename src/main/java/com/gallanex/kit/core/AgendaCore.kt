/*
 * Works out which local days agenda entries cover, lists the entries for one day, and builds
 * one-hour draft entries. entries calls dateRange on each entry and compares the day strings
 * lexically against the range bounds. Flight entries take their days from their flight legs' own
 * zones. All other entries use the entry's zone.
 */
package com.gallanex.kit.core

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

object AgendaCore {
    fun dateRange(entry: AgendaEntry): Pair<String, String>? {
        // An entry of zero or negative length has no range, so it appears on no day.
        if (!entry.endsAt.isAfter(entry.startsAt)) return null
        // Range of local days covered by the entry
    
        if (entry.kind == AgendaKind.flight) {
            val flight = entry.flights.getOrNull(0)
            val last = entry.flights.lastOrNull()
    
            // Uses the first flight's departure and the last flight's arrival, each in its own
            // zone. If any field is missing or a zone is unparsable, the entry's zone is used instead.
            if (flight?.departureAt != null && last?.arrivalAt != null && flight.departureTimeZone != null && last.arrivalTimeZone != null) {
                val departureZone = zoneOrNull(flight.departureTimeZone)
                val arrivalZone = zoneOrNull(last.arrivalTimeZone)
                if (departureZone != null && arrivalZone != null) {
                    val departure = LedgerDates.string(flight.departureAt, departureZone)
                    val arrival = LedgerDates.string(last.arrivalAt, arrivalZone)
                    // Arrival in a zone behind the departure zone can fall on an earlier local
                    // day, so the pair is ordered.
                    return minOf(departure, arrival) to maxOf(departure, arrival)
                }
            }
        } 
    
        val startDate = LedgerDates.string(entry.startsAt, entry.timeZoneValue)
        // One nanosecond is taken off so that an entry ending exactly at midnight does not count
        // the next day. For example, an entry from 22:00 to 00:00 covers only its first day.
        val endDate = LedgerDates.string(entry.endsAt.minusNanos(1), entry.timeZoneValue)
    
        return startDate to endDate
    }

    fun entries(day: String, document: AgendaDocument): List<AgendaEntry> {
        // An unparsable day yields an empty list.
        LedgerDates.parse(day) ?: return emptyList()
    
        return document.entries
            .mapNotNull { entry -> dateRange(entry)?.let { if (day >= it.first && day <= it.second) entry else null } }
            .sortedWith(compareBy({ !it.isAllDay }, { localSortKey(it) }, { it.id }))
    }

    fun draft(day: String, timeZone: ZoneId = ZoneId.systemDefault()): AgendaEntry {
        val parsed = LedgerDates.parse(day)
    
        // A parsed day starts at noon in the given zone. An unparsable day falls back to the
        // current instant. Either way the draft lasts one hour.
        val startsAt = if (parsed != null) {
            parsed.atTime(LocalTime.NOON).atZone(timeZone).toInstant()
        } else {
            Instant.now()
        }
    
        return AgendaEntry(startsAt = startsAt, endsAt = startsAt.plusSeconds(3600), timeZone = timeZone.id)
    }

    private fun localSortKey(entry: AgendaEntry): String {
        val local: ZonedDateTime = entry.startsAt.atZone(entry.timeZoneValue)
        // Zero-padded fields make the string sort chronologically. The string uses each entry's
        // own wall-clock time, so entries in different zones are ordered by local time, not by
        // absolute instant.
        return "%04d-%02d-%02dT%02d:%02d:%02d".format(local.year, local.monthValue, local.dayOfMonth, local.hour, local.minute, local.second)
    }

    internal fun zoneOrNull(identifier: String?): ZoneId? = identifier?.let {
        try {
            ZoneId.of(it)
        } catch (e: Exception) {
            null
        }
    }

    internal fun startOfDay(instant: Instant, zone: ZoneId): Instant = instant.atZone(zone).toLocalDate().atStartOfDay(zone).toInstant()

    internal fun isMidnight(instant: Instant, zone: ZoneId): Boolean {
        val local = instant.atZone(zone)
    
        // The second check passes only for the first midnight of the day, so a repeated midnight
        // after a backward clock change is not counted.
        return local.toLocalTime() == LocalTime.MIDNIGHT && startOfDay(instant, zone) == instant
    }
}
