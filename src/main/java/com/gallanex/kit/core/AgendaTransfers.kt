/*
 * Computes the transfers between consecutive timed agenda entries on one day: entries become
 * stops, stops are sorted by time, and each adjacent pair from different entries becomes an
 * AgendaTransfer if either end falls on that day.
 */
package com.gallanex.kit.core

fun agendaTransfers(day: String, document: AgendaDocument): List<AgendaTransfer> {
    // An unparseable day yields no transfers.
    if (LedgerDates.parse(day) == null) return emptyList()
    val entries = document.entries.filter { !it.isAllDay }
    val stops = mutableListOf<TransferStop>()
    // Hotels add a separate check-in and check-out stop; everything else adds one stop.
    entries.forEach { entry ->
        if (entry.kind == AgendaKind.hotel) {
            stops += TransferStop(entry, entry.startsAt, entry.startsAt, 2)
            stops += TransferStop(entry, entry.endsAt, entry.endsAt, 0)
        } else {
            stops += TransferStop(entry, entry.startsAt, entry.endsAt, 1)
        }
    }

    // Phase breaks ties at an equal start: a hotel check-out (0) sorts before an ordinary entry
    // (1), which sorts before a hotel check-in (2); the entry ID settles any remaining tie.
    val comparator = compareBy<TransferStop>({ it.start }, { it.phase }, { it.entry.id })
    val sorted = stops.sortedWith(comparator)
    return sorted.zipWithNext().mapNotNull { (first, second) ->
        if (first.entry.id == second.entry.id) return@mapNotNull null
        // A flight ends in its last leg's arrival zone, falling back to the entry's zone.
        val firstZone = if (first.entry.kind == AgendaKind.flight) {
            AgendaCore.zoneOrNull(first.entry.flights.lastOrNull()?.arrivalTimeZone)
                ?: first.entry.timeZoneValue
        } else {
            first.entry.timeZoneValue
        }
        val firstDay = LedgerDates.string(first.end, firstZone)
        val secondDay = LedgerDates.string(second.start, second.entry.timeZoneValue)
        if (firstDay != day && secondDay != day) return@mapNotNull null
        AgendaTransfer(first.entry, second.entry, first.end, second.start)
    }
}
