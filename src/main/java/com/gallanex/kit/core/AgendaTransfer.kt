/*
 * Models travel between two agenda entries, by default from the first's end to the second's start,
 * deriving an id, endpoints and spare time.
 */
package com.gallanex.kit.core

import java.time.Instant

data class AgendaTransfer(
    val from: AgendaEntry,
    val to: AgendaEntry,
    val departureAt: Instant = from.endsAt,
    val arrivalDeadline: Instant = to.startsAt
) {
    val id: String
        get() {
            // Prefixing each id with its UTF-8 byte count keeps ids containing '|' distinct, e.g.
            // "a|b" becomes "3:a|b".
            fun component(text: String): String = "${text.toByteArray().size}:$text"
            return "${component(from.id)}|${component(to.id)}|" +
                "${departureAt.toEpochMilli()}|${arrivalDeadline.toEpochMilli()}"
        }

    /**
     * For flights, uses the last flight's arrival place rather than the entry's own location.
     */
    val origin: AgendaPlace?
        get() = if (from.kind == AgendaKind.flight) from.flights.lastOrNull()?.arrivalLocation else from.location

    val destination: AgendaPlace?
        get() = if (to.kind == AgendaKind.flight) to.flights.firstOrNull()?.departureLocation else to.location

    /**
     * Example: departing 10:00 with a 10:30 deadline gives 1800.0, and it is negative when the
     * deadline is earlier.
     */
    val availableSeconds: Double
        get() = (arrivalDeadline.toEpochMilli() - departureAt.toEpochMilli()) / 1000.0

    val hasTimeConflict: Boolean
        get() = availableSeconds < 0
}
