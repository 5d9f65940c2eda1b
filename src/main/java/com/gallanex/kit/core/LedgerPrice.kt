/*
 * Pairs a product and a currency code with a Long unit price.
 */
package com.gallanex.kit.core

data class LedgerPrice(
    val productID: String,
    val currency: String,
    val unitPriceMinor: Long,
)
