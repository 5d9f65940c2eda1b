/*
 * Links a member to a group, with stored per-product prices.
 */
package com.gallanex.kit.core

data class LedgerMembership(
    val id: String,
    val memberID: String,
    val groupID: String,
    val color: String,
    val prices: List<LedgerPrice> = emptyList(),
    val isArchived: Boolean? = null,
) {
    /**
     * A null isArchived counts as active; only true archives.
     */
    val isActive: Boolean
        get() = isArchived != true
}
