/*
 * Lists agenda entry kinds, each paired with its string form.
 */
package com.gallanex.kit.core

enum class AgendaKind(val raw: String) {
    live("live"),
    flight("flight"),
    hotel("hotel"),
    restaurant("restaurant"),
    other("other");

    companion object {
        /**
         * Exact, case-sensitive match; unknown text gives null.
         */
        fun fromRaw(value: String): AgendaKind? = entries.firstOrNull { it.raw == value }
    }
}
