/*
 * Holds a ledger product's ID and name as an immutable value.
 */
package com.gallanex.kit.core

data class LedgerProduct(
    val id: String,
    val name: String,
)
