/*
 * Totals one product's quantity and its amounts keyed by currency code.
 */
package com.gallanex.kit.core

data class LedgerProductSummary(
    val id: String,
    val name: String,
    val quantity: Int,
    val amountsByCurrency: Map<String, Long>,
)
