package com.gallanex.kit.core

import java.util.TreeMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A small builder for a JSON object with optional fields. Output keys are sorted
 * when the object is built, so insertion order does not matter and absent optionals
 * are simply skipped.
 */
class JObj {
    /**
     * A repeated put under the same key replaces the earlier value. build() discards this map's
     * insertion order, so that order never reaches the output.
     */
    private val map = LinkedHashMap<String, JsonElement>()
    /** Sets a JSON string value. */
    fun put(key: String, value: String) { map[key] = JsonPrimitive(value) }
    fun put(key: String, value: Long) { map[key] = JsonPrimitive(value) }
    fun put(key: String, value: Int) { map[key] = JsonPrimitive(value) }
    /** Sets a JSON number value from a double. */
    fun put(key: String, value: Double) { map[key] = JsonPrimitive(value) }
    fun put(key: String, value: Boolean) { map[key] = JsonPrimitive(value) }
    /** Sets an optional JSON string value; a null value is omitted. */
    fun putString(key: String, value: String?) { if (value != null) put(key, value) }
    /** Sets an already-serialized JSON value. */
    fun putElement(key: String, value: JsonElement) { map[key] = value }
    /** Sets an array of already-serialized JSON values. */
    fun putArray(key: String, values: List<JsonElement>) { map[key] = JsonArray(values) }
    /**
     * Sets an array of STRING values. Unlike putStringSet, it does NOT sort the list: use it where
     * array ORDER is meaningful.
     */
    fun putStringArray(key: String, values: List<String>) {
        // Duplicates and order are kept as given: ["b","a","b"] is emitted as ["b","a","b"].
        map[key] = JsonArray(values.map { JsonPrimitive(it) })
    }
    /**
     * Sets an array of STRING values from an unordered collection. It sorts them into ascending
     * order FIRST, so the emitted bytes depend only on the collection's CONTENTS, never on its
     * iteration order.
     */
    fun putStringSet(key: String, values: Collection<String>) {
        // sorted() keeps duplicates and uses String natural order: ["b","a","b"] is emitted as
        // ["a","b","b"].
        map[key] = JsonArray(values.sorted().map { JsonPrimitive(it) })
    }
    /** Builds the JSON object. */
    fun build(): JsonObject {
        // kotlinx.serialization does not sort keys, so emit an explicit sorted map for the object.
        val sorted = TreeMap<String, JsonElement>(); sorted.putAll(map)
        // TreeMap orders keys by String.compareTo, which compares UTF-16 code units, so "Zeta"
        // sorts before "alpha".
        return JsonObject(sorted)
    }
}
