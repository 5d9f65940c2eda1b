package com.gallanex.kit.ui.ledger

/**
 * Price is kept as raw typed text, not a parsed number.
 */
internal data class PriceDraft(
    val productID: String,
    val currency: String,
    val text: String
)
