/*
 * Lists two ledger measures, quantity and spending, as enum constants.
 */
package com.gallanex.kit.core

enum class LedgerMetric {
    quantity,
    spending,
}
