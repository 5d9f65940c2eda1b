/*
 * Narrows a list of entries by an optional inclusive date range, an optional status and a text
 * query. An invalid range yields an empty result instead of an error.
 */
package com.gallanex.kit.core

data class DiaryEntryFilter(
    val startDate: String? = null,
    val endDate: String? = null,
    val status: DiaryStatus? = null,
    val query: String = "",
) {
    val hasValidDateRange: Boolean
        get() {
            if (startDate != null && LedgerDates.parse(startDate) == null) return false
            if (endDate != null && LedgerDates.parse(endDate) == null) return false
            // Dates are compared as strings, lexicographically.
            if (startDate != null && endDate != null && startDate > endDate) return false
            return true
        }

    fun matching(entries: List<DiaryEntry>): List<DiaryEntry> {
        if (!hasValidDateRange) return emptyList()

        // The query search runs first, then the bounds and status; an entry dated exactly on
        // startDate or endDate is kept.
        return DiaryCore.search(entries, query).filter { entry ->
            if (startDate != null && entry.event.date < startDate) return@filter false
            if (endDate != null && entry.event.date > endDate) return@filter false
            if (status != null && entry.status != status) return@filter false
            true
        }
    }
}
