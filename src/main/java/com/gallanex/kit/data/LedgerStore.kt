package com.gallanex.kit.data

/**
 * Replaces the first id match in place, or else appends. The input list is left untouched.
 */
internal fun <T> upsertBy(value: T, array: List<T>, idOf: (T) -> String): List<T> {
    val index = array.indexOfFirst { idOf(it) == idOf(value) }
    return if (index >= 0) array.toMutableList().also { it[index] = value } else array + value
}
