package com.gallanex.kit.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

object KitJson {
    /** Strict JSON: any text that does not parse gives null, and callers report it with their own key. */
    fun parse(text: String): JsonElement? = try {
        Json.parseToJsonElement(text)
    } catch (_: Exception) {
        null
    }
}
