/*
 * Removes every entry whose ID is in the given set, keeping order.
 */
package com.gallanex.kit.core

fun DiaryDocument.deletingEntries(ids: Set<String>): DiaryDocument = copy(
    entries = entries.filterNot { it.id in ids }
)
