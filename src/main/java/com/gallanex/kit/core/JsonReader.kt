package com.gallanex.kit.core

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Extracts typed fields from a JSON object, reporting `<root>.<key>` paths.
 *
 * Each failure is built by [make] with a dot-separated key made of
 * `errorPrefix` and the failure category.
 */
class JsonReader(
    private val errorPrefix: String = "import.error",
    private val make: (key: String, detail: String, path: String) -> Exception =
        { key, detail, path -> ImportError(key, detail, path) },
) {
    // Unlike the keyed readers, this reports the given path unchanged, with no ".key" appended. A
    // missing element arrives as null and is described as "null".
    fun obj(element: JsonElement?, path: String): JsonObject =
        element as? JsonObject ?: fail("fieldType", "Expected a dictionary but found ${typeName(element)}.", path)

    fun array(obj: JsonObject, key: String, path: String): JsonArray {
        // With the defaults, path "root" and key "sessions" fail as key
        // "import.error.missingField" at path "root.sessions".
        val value = obj[key] ?: fail("missingField", "Required field '$key' is missing.", "$path.$key")
        return value as? JsonArray
            ?: fail("fieldType", "Expected an array for '$key' but found ${typeName(value)}.", "$path.$key")
    }

    fun string(obj: JsonObject, key: String, path: String): String {
        val value = obj[key] ?: fail("missingField", "Required field '$key' is missing.", "$path.$key")
        return requireString(value, key, path)
    }

    fun optionalString(obj: JsonObject, key: String, path: String): String? {
        // An absent key and an explicit JSON null both mean "not set". Any other non-string value
        // still fails as fieldType.
        val value = obj[key] ?: return null
        if (value is JsonNull) return null
        return requireString(value, key, path)
    }

    // A value outside Int range, e.g. 3000000000, fails toIntOrNull and is reported as fieldType
    // rather than wrapped.
    fun int(obj: JsonObject, key: String, path: String): Int {
        val value = obj[key] ?: fail("missingField", "Required field '$key' is missing.", "$path.$key")
        // An Int field must be an integer-valued NUMBER. A JSON string or boolean is NOT coerced,
        // even when it looks numeric - `"700"`, `1.5`, or `true` all fail as fieldType here, where a
        // lenient `toInt()` would silently accept a string/bool and truncate a fraction.
        val primitive = (value as? JsonPrimitive)?.takeIf { !it.isString }
            ?: fail("fieldType", "Expected an integer for '$key' but found ${typeName(value)}.", "$path.$key")
        // The Int parse rejects a JSON null and a non-integer NUMBER (a Double-like `1.5`) -
        // both surface as the same path-carrying fieldType.
        return primitive.content.toIntOrNull()
            ?: fail("fieldType", "Expected an integer for '$key' but found ${typeName(value)}.", "$path.$key")
    }

    /** A Long field for values that can exceed Int. */
    fun long(obj: JsonObject, key: String, path: String): Long {
        val value = obj[key] ?: fail("missingField", "Required field '$key' is missing.", "$path.$key")
        // Same strict integer-NUMBER rule as int: `"5"`, `1.5`, `true` all fail as fieldType.
        val primitive = (value as? JsonPrimitive)?.takeIf { !it.isString }
            ?: fail("fieldType", "Expected an integer for '$key' but found ${typeName(value)}.", "$path.$key")
        // toLongOrNull also rejects exponent forms such as 1e3 and values beyond Long range.
        return primitive.content.toLongOrNull()
            ?: fail("fieldType", "Expected an integer for '$key' but found ${typeName(value)}.", "$path.$key")
    }

    fun optionalBool(obj: JsonObject, key: String, path: String): Boolean? {
        val value = obj[key] ?: return null
        if (value is JsonNull) return null
        // A strict boolean: only a JSON true/false is a bool. A string or number (even "yes" / 1)
        // is a fieldType error, never a lenient toBoolean() accept.
        val primitive = (value as? JsonPrimitive)?.takeIf { !it.isString }
            ?.takeIf { it.content == "true" || it.content == "false" }
            ?: fail("fieldType", "Expected a boolean for '$key' but found ${typeName(value)}.", "$path.$key")
        // After the filter above, content is exactly "true" or "false".
        return primitive.content == "true"
    }

    /** ISO 8601 timestamp ([ScheduleDates]): a missing key or any value the strict parser rejects is a path-carrying fail. */
    fun timestamp(obj: JsonObject, key: String, path: String): Instant {
        val value = obj[key] ?: fail("missingField", "Required field '$key' is missing.", "$path.$key")
        // A non-string value fails here as fieldType, before the timestamp category is ever
        // reached.
        val string = requireString(value, key, path)
        return ScheduleDates.parseTimestamp(string)
            ?: fail("timestamp", "Use an ISO 8601 timestamp with seconds and Z or an explicit offset.", "$path.$key")
    }

    private fun requireString(value: JsonElement, key: String, path: String): String =
        (value as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: fail("fieldType", "Expected a string for '$key' but found ${typeName(value)}.", "$path.$key")

    // The Nothing return type is what lets each call sit on the right of ?: in the readers above.
    private fun fail(category: String, detail: String, path: String): Nothing =
        throw make("$errorPrefix.$category", detail, path)
}
