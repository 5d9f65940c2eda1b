/*
 * Holds one ranked ledger row: its quantity, per-currency amounts, rank, share and per-product
 * breakdown.
 */
package com.gallanex.kit.core

data class LedgerRankRow(
    val id: String, val name: String, val subtitle: String, val color: String,
    val memberID: String?, val groupID: String?, val quantity: Int,
    val amountsByCurrency: Map<String, Long>, val rank: Int,
    val share: Double, val productRows: List<LedgerProductSummary>,
)
