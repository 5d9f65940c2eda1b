/*
 * Keeps only the ledger records that meet every criterion that is set; a null field or a false
 * flag imposes nothing. Date bounds are compared as plain strings, so they order correctly only
 * when the bounds and record dates share one sortable format. Free text matches when each query
 * word is found in the record's joined date, name snapshots, note and currency.
 */
package com.gallanex.kit.core

data class LedgerRecordFilter(
    val startDate: String? = null,
    val endDate: String? = null,
    val memberID: String? = null,
    val groupID: String? = null,
    val productID: String? = null,
    val currency: String? = null,
    val eventID: String? = null,
    val requiresNoEvent: Boolean = false,
    val query: String = "",
) {
    val hasValidDateRange: Boolean get() {
        if (startDate != null && LedgerDates.parse(startDate) == null) return false
        if (endDate != null && LedgerDates.parse(endDate) == null) return false
        if (startDate != null && endDate != null && startDate > endDate) return false
        return true
    }

    fun matching(records: List<LedgerRecord>): List<LedgerRecord> {
        // An unparseable or inverted range returns no records.
        if (!hasValidDateRange) return emptyList()
        val words = KitText.words(query)
        return records.filter { record ->
            if (startDate != null && record.date < startDate) return@filter false
            if (endDate != null && record.date > endDate) return@filter false
            if (memberID != null && record.memberID != memberID) return@filter false
            if (groupID != null && record.groupID != groupID) return@filter false
            if (productID != null && record.productID != productID) return@filter false
            if (currency != null && record.currency != currency) return@filter false
            if (eventID != null && record.eventID != eventID) return@filter false
            // Combined with a set eventID, this rejects every record.
            if (requiresNoEvent && record.eventID != null) return@filter false
            val haystack = listOf(
                record.date, record.memberNameSnapshot, record.groupNameSnapshot,
                record.productNameSnapshot, record.eventNameSnapshot.orEmpty(), record.note.orEmpty(),
                record.currency,
            ).joinToString("\n")
            // If the query yields no words, all() is true, so every record that passed the field
            // checks is kept.
            words.all { KitText.contains(haystack, it) }
        }
    }
}
