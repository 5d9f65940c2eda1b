package com.gallanex.kit.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

object JsonText {
    private val writer = Json { prettyPrint = true }

    /**
     * Writes the element as indented JSON. Keys keep the order of the object, which JObj has
     * already sorted, so the same document always gives the same text.
     */
    fun encode(element: JsonElement): String =
        writer.encodeToString(JsonElement.serializer(), element)
}
