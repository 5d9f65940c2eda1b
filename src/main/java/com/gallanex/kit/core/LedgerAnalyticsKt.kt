@file:JvmName("LedgerAnalyticsKt")

package com.gallanex.kit.core

import java.util.TreeMap

// Sorts by the selected string using KitText's standard comparison.
fun <T> List<T>.kitSortedBy(selector: (T) -> String): List<T> =
    sortedWith(Comparator { a, b -> KitText.standardCompare(selector(a), selector(b)) })

// Entries ordered by currency code in natural string order.
fun sortedAmountEntries(amounts: Map<String, Long>): List<Map.Entry<String, Long>> =
    TreeMap(amounts).entries.toList()
