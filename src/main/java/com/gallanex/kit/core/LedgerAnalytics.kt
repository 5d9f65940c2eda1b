/*
 * Filters ledger records by period and currency, folds them into per-currency totals and
 * per-product summaries, and ranks groups of records by quantity or by spending in one currency.
 * rankings scopes records to a currency, summarizes the whole scope to get the denominator for
 * shares, groups records by member, membership or group key, summarizes each group, then sorts
 * rows and assigns ranks. Every sum goes through addExact, so an overflow surfaces as a
 * LedgerError instead of wrapping. Amounts in different currencies stay in separate map entries
 * and are never added together.
 */
package com.gallanex.kit.core

import java.util.TreeMap

object LedgerAnalytics {
    fun filtered(records: List<LedgerRecord>, period: LedgerPeriod, date: String, currency: String? = null): List<LedgerRecord> {
        // An unparsable date empties the result unless the period is lifetime, which ignores the
        // date. An unknown currency code also gives an empty list here, not an error as in
        // rankings.
        var valid = period == LedgerPeriod.lifetime || LedgerDates.parse(date) != null
        if (currency != null && LedgerCurrency.fromCode(currency) == null) valid = false
        if (!valid) return emptyList()
        return records.filter { record ->
            (currency == null || record.currency == currency) && when (period) {
                LedgerPeriod.day -> record.date == date
                /**
                 * Periods match on string prefixes. For a date written as "2024-03-15", month
                 * compares "2024-03" and year compares "2024".
                 */
                LedgerPeriod.month -> record.date.take(7) == date.take(7)
                LedgerPeriod.year -> record.date.take(4) == date.take(4)
                LedgerPeriod.lifetime -> true
            }
        }
    }

    fun summarize(records: List<LedgerRecord>): LedgerSummary {
        var quantity = 0
        val totals = mutableMapOf<String, Long>()
        val products = mutableMapOf<String, LedgerProductSummary>()
        // Records are visited newest first, with id breaking ties, so the product name kept
        // through existing?.name is the snapshot from that first record.
        for (record in records.sortedWith(compareByDescending(LedgerRecord::date).thenBy(LedgerRecord::id))) {
            // checkedTotal throws before anything is added, so one invalid record fails the whole
            // summary.
            val total = checkedTotal(record)
            quantity = add(quantity, record.quantity)
            val currencyKey = record.currency
            totals[currencyKey] = add(totals[currencyKey] ?: 0L, total)
            val existing = products[record.productID]
            val quantityValue = add(existing?.quantity ?: 0, record.quantity)
            val amountValues = (existing?.amountsByCurrency ?: emptyMap()).toMutableMap()
            amountValues[currencyKey] = add(amountValues[currencyKey] ?: 0L, total)
            products[record.productID] = LedgerProductSummary(record.productID, existing?.name ?: record.productNameSnapshot, quantityValue, amountValues)
        }
        // The last field counts distinct member IDs, so a member with several records counts once.
        return LedgerSummary(quantity, totals, products.values.sortedBy { it.id }, records.map { it.memberID }.toSet().size)
    }

    fun rankings(records: List<LedgerRecord>, grouping: LedgerGrouping, metric: LedgerMetric, currency: String? = null): List<LedgerRankRow> {
        if (currency != null && LedgerCurrency.fromCode(currency) == null) {
            // Unlike filtered, an unsupported currency is rejected loudly.
            throw LedgerError("ledger.error.currency", "Unsupported currency '$currency'.", "$.currency")
        }
        if (metric == LedgerMetric.spending && currency == null) {
            throw LedgerError("ledger.error.currencyRequired", "Select one currency for spending rankings. Different currencies are never added together.", "$.currency")
        }
        val scoped = records.filter { currency == null || it.currency == currency }
        // This summary of the whole scope supplies the share denominator and validates every
        // scoped record before grouping.
        val totals = summarize(scoped)
        val grouped = mutableMapOf<String, MutableList<LedgerRecord>>()
        for (record in scoped) {
            val key = when (grouping) {
                LedgerGrouping.memberCombined -> "member:${record.memberID}"
                // The key becomes the row id and the final tie-break in sorting.
                LedgerGrouping.memberByGroup -> "membership:${LedgerImporter.pair(record.memberID, record.groupID)}"
                LedgerGrouping.group -> "group:${record.groupID}"
            }
            grouped.getOrPut(key) { mutableListOf() }.add(record)
        }
        val rows = grouped.mapNotNull { (key, items) ->
            val ordered = items.sortedWith(compareByDescending(LedgerRecord::date).thenBy(LedgerRecord::id))
            val first = ordered.firstOrNull() ?: return@mapNotNull null
            val summary = summarize(items)
            LedgerRankRow(
                id = key,
                name = if (grouping == LedgerGrouping.group) first.groupNameSnapshot else first.memberNameSnapshot,
                subtitle = if (grouping == LedgerGrouping.group) "" else ordered.distinctBy { it.groupID }.joinToString(" / ") { it.groupNameSnapshot },
                color = first.colorSnapshot,
                memberID = if (grouping == LedgerGrouping.group) null else first.memberID,
                groupID = if (grouping == LedgerGrouping.memberCombined) null else first.groupID,
                quantity = summary.quantity,
                amountsByCurrency = summary.amountsByCurrency,
                rank = 0,
                share = 0.0,
                productRows = summary.productRows,
            )
        }.sortedWith(compareByDescending<LedgerRankRow> { rankingsValue(metric, currency, it) }.thenBy(LedgerRankRow::id))
        // For quantity with no currency, the total spans all currencies. For spending it is the
        // selected currency's total.
        val total = if (metric == LedgerMetric.quantity) totals.quantity.toLong() else totals.amountsByCurrency[currency] ?: 0L
        var rank = 0
        var previous: Long? = null
        // Rows with equal values share the rank of the first of them.
        return rows.mapIndexed { index, row ->
            val value = rankingsValue(metric, currency, row)
            // Equal values keep the earlier rank. Values 50, 50, 30 give ranks 1, 1, 3.
            if (previous != value) rank = index + 1
            previous = value
            // Share is a fraction of the scoped total, not 0–100: 30 of 120 gives 0.25. A zero
            // total yields 0.0 instead of dividing by zero.
            row.copy(rank = rank, share = if (total > 0) value.toDouble() / total.toDouble() else 0.0)
        }
    }

    /**
     * A row with no amount in the currency counts as 0.
     */
    private fun rankingsValue(metric: LedgerMetric, currency: String?, row: LedgerRankRow): Long =
        if (metric == LedgerMetric.quantity) row.quantity.toLong() else (row.amountsByCurrency[currency] ?: 0L)

    private fun checkedTotal(record: LedgerRecord): Long {
        if (LedgerCurrency.fromCode(record.currency) == null) throw LedgerError("ledger.error.currency", "Unsupported currency.", "$.records.currency")
        if (record.quantity <= 0) throw LedgerError("ledger.error.quantity", "quantity must be positive.", "$.records.quantity")
        if (record.unitPriceMinor < 0) throw LedgerError("ledger.error.price", "unitPriceMinor must not be negative.", "$.records.unitPriceMinor")
        // A missing totalMinor is reported as an overflow.
        return record.totalMinor ?: throw overflow()
    }

    /**
     * addExact throws ArithmeticException on overflow, which is rethrown as the ledger overflow
     * error.
     */
    private fun add(first: Int, second: Int): Int = try { Math.addExact(first, second) } catch (e: ArithmeticException) { throw overflow() }
    private fun add(first: Long, second: Long): Long = try { Math.addExact(first, second) } catch (e: ArithmeticException) { throw overflow() }
    private fun overflow(): LedgerError = LedgerError("ledger.error.overflow", "The ledger total is too large.", "$.records")
}

// Sorts by the selected string using KitText's standard comparison.
fun <T> List<T>.kitSortedBy(selector: (T) -> String): List<T> =
    sortedWith(Comparator { a, b -> KitText.standardCompare(selector(a), selector(b)) })

// Entries ordered by currency code in natural string order.
fun sortedAmountEntries(amounts: Map<String, Long>): List<Map.Entry<String, Long>> =
    TreeMap(amounts).entries.toList()
