/*
 * Holds a venue's id, display name and color as plain strings.
 */
package com.gallanex.kit.core

data class Venue(
    val id: String,
    val name: String,
    val color: String
)
