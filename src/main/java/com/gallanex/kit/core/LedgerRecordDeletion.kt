package com.gallanex.kit.core

/**
 * The records whose IDs are in the selection, with their combined quantity and amounts.
 */
class LedgerRecordDeletion(
    records: List<LedgerRecord>,
    selectedIDs: Set<String>,
) {
    val recordIDs: Set<String>
    val recordCount: Int
    val quantity: Int
    val amountsByCurrency: Map<String, Long>

    init {
        // Selected IDs without a matching record are ignored, so recordIDs may be smaller than
        // selectedIDs.
        val selectedRecords = records.filter { it.id in selectedIDs }
        val summary = LedgerAnalytics.summarize(selectedRecords)
        recordIDs = selectedRecords.map(LedgerRecord::id).toSet()
        // Exceeds recordIDs.size when records share an ID.
        recordCount = selectedRecords.size
        quantity = summary.quantity
        amountsByCurrency = summary.amountsByCurrency
    }
}
