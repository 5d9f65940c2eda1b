/*
 * Holds one ledger rank row together with its list of ledger records.
 */
package com.gallanex.kit.ui.ledger

import com.gallanex.kit.core.LedgerRankRow
import com.gallanex.kit.core.LedgerRecord

internal data class DailySelection(
    val row: LedgerRankRow,
    val records: List<LedgerRecord>
)
