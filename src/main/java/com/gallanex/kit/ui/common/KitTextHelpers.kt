/*
 * Thin top-level wrappers that forward text matching and ordering to KitText's standard routines.
 */
package com.gallanex.kit.ui.common

import com.gallanex.kit.core.KitText

fun kitStandardContains(value: String, search: String): Boolean =
    KitText.standardContains(value, search)

fun kitStandardSort(left: String, right: String): Int =
    KitText.standardCompare(left, right)
