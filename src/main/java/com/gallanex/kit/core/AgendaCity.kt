/*
 * Holds a city name with an optional country and coordinates.
 */
package com.gallanex.kit.core

data class AgendaCity(val name: String, val country: String? = null, val latitude: Double? = null, val longitude: Double? = null)
