/*
 * Declares the three LedgerGrouping constants, in this declaration order.
 */
package com.gallanex.kit.core

enum class LedgerGrouping {
    memberCombined,
    memberByGroup,
    group
}
