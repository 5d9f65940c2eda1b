/*
 * Holds one flight leg: number, airline, airports, instants, time-zone strings and optional
 * places. AgendaTransfer reads these places as travel endpoints.
 */
package com.gallanex.kit.core

import java.time.Instant

data class AgendaFlight(
    val number: String = "",
    val airline: String? = null,
    val departureAirport: String? = null,
    val arrivalAirport: String? = null,
    val departureAt: Instant? = null,
    val arrivalAt: Instant? = null,
    val departureTimeZone: String? = null,
    val arrivalTimeZone: String? = null,
    val departureLocation: AgendaPlace? = null,
    val arrivalLocation: AgendaPlace? = null
)
