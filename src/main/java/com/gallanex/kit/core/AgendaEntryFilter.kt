/*
 * Filters agenda entries by optional criteria, where a null field imposes no constraint and all
 * set criteria must hold together. matching checks hasValidDateRange once, then for each entry
 * runs the equality checks, then the place and time-zone membership checks, then date overlap, and
 * the word search last.
 */
package com.gallanex.kit.core

public data class AgendaEntryFilter(
    public val startDate: String? = null,
    public val endDate: String? = null,
    public val kind: AgendaKind? = null,
    public val city: String? = null,
    public val place: String? = null,
    public val timeZone: String? = null,
    public val isAllDay: Boolean? = null,
    public val query: String = "",
) {
    /**
     * False when a bound is set but LedgerDates.parse rejects it, or when start sorts after end;
     * that order test compares the raw strings, so it agrees with date order only when both use
     * the same fixed-width format.
     */
    public val hasValidDateRange: Boolean
        get() {
            if (startDate != null && LedgerDates.parse(startDate) == null) return false
            if (endDate != null && LedgerDates.parse(endDate) == null) return false
            if (startDate != null && endDate != null && startDate > endDate) return false
            return true
        }

    public fun matching(entries: List<AgendaEntry>): List<AgendaEntry> =
        if (!hasValidDateRange) emptyList() else {
            val words = KitText.words(query)
            entries.filter { entry ->
                if (kind != null && entry.kind != kind) return@filter false
                if (city != null && entry.city?.name != city) return@filter false
                if (isAllDay != null && entry.isAllDay != isAllDay) return@filter false
                // Place can match the entry's location name, its venue, or any flight's departure
                // or arrival location name or airport value; time zone likewise draws on the entry
                // and both ends of every flight.
                val placeValues = buildList {
                    entry.location?.name?.let { add(it) }
                    add(entry.venue)
                    for (flight in entry.flights) {
                        flight.departureLocation?.name?.let { add(it) }
                        flight.arrivalLocation?.name?.let { add(it) }
                        flight.departureAirport?.let { add(it) }
                        flight.arrivalAirport?.let { add(it) }
                    }
                }
                val zoneValues = buildList {
                    add(entry.timeZone)
                    for (flight in entry.flights) {
                        flight.departureTimeZone?.let { add(it) }
                        flight.arrivalTimeZone?.let { add(it) }
                    }
                }
                // Both checks are exact, case-sensitive list membership, unlike the query search.
                if (place != null && place !in placeValues) return@filter false
                if (timeZone != null && timeZone !in zoneValues) return@filter false
                if (startDate != null || endDate != null) {
                    // Once any bound is set, entries without a date range are dropped; the strict
                    // comparisons keep an entry whose range ends exactly on the start bound or
                    // begins exactly on the end bound.
                    val range = AgendaCore.dateRange(entry) ?: return@filter false
                    if ((startDate != null && range.second < startDate) ||
                        (endDate != null && range.first > endDate)
                    ) return@filter false
                }
                // With no query words, passing the other criteria is enough.
                if (words.isEmpty()) return@filter true
                // Missing optional fields become empty strings, and each flight contributes ten
                // more values.
                val searchText = listOf(
                    entry.id,
                    entry.title,
                    entry.kind.raw,
                    entry.city?.name ?: "",
                    entry.city?.country ?: "",
                    entry.location?.name ?: "",
                    entry.location?.address ?: "",
                    entry.venue,
                    entry.notes,
                    entry.timeZone,
                    *entry.flights.flatMap {
                        listOf(
                            it.number,
                            it.airline ?: "",
                            it.departureAirport ?: "",
                            it.arrivalAirport ?: "",
                            it.departureLocation?.name ?: "",
                            it.departureLocation?.address ?: "",
                            it.arrivalLocation?.name ?: "",
                            it.arrivalLocation?.address ?: "",
                            it.departureTimeZone ?: "",
                            it.arrivalTimeZone ?: "",
                        )
                    }.toTypedArray(),
                ).joinToString("\n")
                // Every query word has to occur somewhere in the entry's text.
                words.all { KitText.contains(searchText, it) }
            }
        }
}
