/*
 * Holds an artist's ID and name as an immutable value.
 */
package com.gallanex.kit.core

data class Artist(
    val id: String,
    val name: String,
)
