/*
 * Maps a session kind to and from its JSON string form.
 */
package com.gallanex.kit.core

enum class SessionKind(val raw: String) {
    live("live"),
    goods("goods");

    companion object {
        fun fromRaw(value: String): SessionKind? = entries.firstOrNull { it.raw == value }
    }
}
