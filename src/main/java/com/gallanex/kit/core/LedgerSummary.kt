/*
 * Holds aggregated ledger totals, with amounts kept separately per currency code.
 */
package com.gallanex.kit.core

data class LedgerSummary(
    val quantity: Int = 0,
    val amountsByCurrency: Map<String, Long> = emptyMap(),
    val productRows: List<LedgerProductSummary> = emptyList(),
    val memberCount: Int = 0,
)
