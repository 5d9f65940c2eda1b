/*
 * Suggests a unit price and a currency for a product being entered. Both lookups try sources in
 * order: the member's latest record in the document up to the given date, then the newest match in
 * a caller-kept list of recently added prices, then the membership's stored prices, then a fixed
 * default. remembering and seededPrices build that recent list, holding at most one entry per
 * product and currency.
 */
package com.gallanex.kit.core

object LedgerPriceSuggestions {
    fun price(
        document: LedgerDocument,
        membership: LedgerMembership?,
        productID: String,
        currency: String,
        date: String,
        lastAddedPrices: List<LedgerPrice> = emptyList(),
    ): LedgerPrice {
        // A matching record wins even when its price is negative; only the recent-list step
        // filters those out.
        latestRecord(document, membership, productID, currency, date)?.let { record ->
            return LedgerPrice(productID = productID, currency = currency, unitPriceMinor = record.unitPriceMinor)
        }
        lastAddedPrices
            .lastOrNull { price ->
                price.productID == productID && price.currency == currency && price.unitPriceMinor >= 0
            }
            ?.let { return it }
        membership?.prices
            ?.firstOrNull { price -> price.productID == productID && price.currency == currency }
            ?.let { return it }
        return LedgerPrice(productID = productID, currency = currency, unitPriceMinor = 0)
    }

    fun currency(
        document: LedgerDocument,
        membership: LedgerMembership?,
        productID: String,
        date: String,
        lastAddedPrices: List<LedgerPrice> = emptyList(),
    ): String {
        // A null currency lets a record in any currency decide.
        latestRecord(document, membership, productID, currency = null, date = date)?.let { record ->
            return record.currency
        }
        lastAddedPrices
            .lastOrNull { price -> price.productID == productID && LedgerCurrency.fromCode(price.currency) != null }
            ?.let { price -> return price.currency }
        membership?.prices
            ?.firstOrNull { price -> price.productID == productID }
            ?.let { price -> return price.currency }
        return LedgerCurrency.JPY.code
    }

    fun remembering(price: LedgerPrice, prices: List<LedgerPrice>): List<LedgerPrice> {
        if (price.productID.isEmpty()) return prices
        if (price.unitPriceMinor < 0 || LedgerCurrency.fromCode(price.currency) == null) return prices
        // An older entry for the same product and currency is dropped, so the newest ends up last;
        // for example, [A/JPY 100, B/JPY 50] plus A/JPY 120 gives [B/JPY 50, A/JPY 120].
        val filtered = prices.filterNot { it.productID == price.productID && it.currency == price.currency }
        return filtered + price
    }

    /**
     * Records are replayed in list order, so later records replace earlier ones and invalid ones
     * are skipped.
     */
    fun seededPrices(records: List<LedgerRecord>): List<LedgerPrice> =
        records.fold(emptyList()) { prices, record ->
            remembering(
                LedgerPrice(
                    productID = record.productID,
                    currency = record.currency,
                    unitPriceMinor = record.unitPriceMinor,
                ),
                prices,
            )
        }

    private fun latestRecord(
        document: LedgerDocument,
        membership: LedgerMembership?,
        productID: String,
        currency: String?,
        date: String,
    ): LedgerRecord? {
        // With no membership or an unparseable date, the scan is skipped and callers fall through
        // to the recent list.
        if (membership == null || LedgerDates.parse(date) == null) return null
        var latest: LedgerRecord? = null
        for (record in document.records) {
            if (record.memberID != membership.memberID) continue
            if (record.groupID != membership.groupID) continue
            if (record.productID != productID) continue
            if (currency != null && record.currency != currency) continue
            if (record.date > date) continue
            // Dates compare as strings; >= lets the later record in the list win a tie on the same
            // date.
            if (latest == null || record.date >= latest.date) {
                latest = record
            }
        }
        return latest
    }
}
