package com.gallanex.kit.core

/** Completion state of a diary entry. */
enum class DiaryStatus(val raw: String) {
    draft("draft"),
    ready("ready");

    companion object {
        /**
         * Matching is exact and case-sensitive; any other value gives null.
         */
        fun fromRaw(value: String): DiaryStatus? = entries.firstOrNull { it.raw == value }
    }
}
