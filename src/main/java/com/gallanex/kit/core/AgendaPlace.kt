/*
 * Names a place, with an address and optional coordinates.
 */
package com.gallanex.kit.core

data class AgendaPlace(
    val name: String,
    val address: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null
)
