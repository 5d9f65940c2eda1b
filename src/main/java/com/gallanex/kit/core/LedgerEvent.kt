/*
 * An event where only id and name are required; merging replaces events by matching id, with the
 * incoming copy winning.
 */
package com.gallanex.kit.core

data class LedgerEvent(
    val id: String,
    val name: String,
    val date: String? = null,
    val city: String? = null,
    val venue: String? = null,
    val address: String? = null,
)
