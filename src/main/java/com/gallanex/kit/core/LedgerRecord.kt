/*
 * Describes one ledger entry that stores name, color and place snapshots beside its IDs, and
 * derives its total in minor units from quantity times unit price.
 */
package com.gallanex.kit.core

data class LedgerRecord(
    val id: String, val date: String,
    val memberID: String, val groupID: String, val productID: String,
    val quantity: Int,
    val unitPriceMinor: Long, val currency: String,
    val eventID: String? = null, val memberNameSnapshot: String,
    val groupNameSnapshot: String, val productNameSnapshot: String,
    val colorSnapshot: String, val eventNameSnapshot: String? = null,
    val citySnapshot: String? = null, val venueSnapshot: String? = null,
    val addressSnapshot: String? = null, val note: String? = null,
) {
    // Null when the quantity or price is invalid, or when the total overflows a Long.
    val totalMinor: Long? get() {
        // A quantity of zero also gives null rather than 0, so such a record has no total.
        if (quantity <= 0 || unitPriceMinor < 0) return null
        return try {
            // multiplyExact throws on overflow rather than wrapping; for example, 250 minor units
            // times quantity 3 gives 750.
            Math.multiplyExact(unitPriceMinor, quantity.toLong())
        } catch (e: ArithmeticException) {
            null
        }
    }
}
