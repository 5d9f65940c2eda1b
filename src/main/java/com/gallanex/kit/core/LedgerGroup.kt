/*
 * A group record where a missing archived flag still counts as active.
 */
package com.gallanex.kit.core

data class LedgerGroup(
    val id: String,
    val name: String,
    val isArchived: Boolean? = null
) {
    val isActive: Boolean
        get() = isArchived != true
}
