/*
 * Enumerates the ledger time spans: day, month, year and lifetime.
 */
package com.gallanex.kit.core

enum class LedgerPeriod {
    day,
    month,
    year,
    lifetime,
}
