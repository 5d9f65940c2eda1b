package com.gallanex.kit.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Returns the string value stored under key, or null when it is absent or not a JSON string. */
fun JsonObject.stringValue(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Describes the JSON type of an element for "Expected X but found Y" diagnostics. */
fun typeName(element: JsonElement?): String = when (element) {
    // JsonNull is itself a JsonPrimitive, so this branch must stay before the primitive branch. A
    // missing key, passed as Kotlin null, also reads as "null".
    null, is JsonNull -> "null"
    is JsonPrimitive -> when {
        element.isString -> "a string"
        // A quoted "true" has already been reported as a string, so only an unquoted literal
        // reaches this check.
        element.content == "true" || element.content == "false" -> "a boolean"
        else -> "a number"
    }
    is JsonObject -> "a dictionary"
    is JsonArray -> "an array"
}
