/*
 * Maps a fixed set of currency codes to their minor-unit scale and converts between typed decimal
 * text, Long minor units and display strings. parsePrice turns text into minor units. format and
 * priceText rebuild a BigDecimal at scale minorDigits from those units, so a stored amount is
 * shown at the same scale it was parsed with.
 */
package com.gallanex.kit.core

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

enum class LedgerCurrency(val code: String) {
    JPY("JPY"),
    CNY("CNY"),
    TWD("TWD"),
    HKD("HKD"),
    USD("USD"),
    KRW("KRW"),
    THB("THB"),
    IDR("IDR"),
    MYR("MYR");

    val minorDigits: Int
        get() = when (this) {
            // Only JPY and KRW are kept in whole units; every other entry stores hundredths, so
            // USD 12.50 is held as 1250.
            JPY, KRW -> 0
            else -> 2
        }

    val factor: Long
        get() = if (minorDigits == 0) 1 else 100

    // Converts a decimal amount into minor units; null when malformed, too precise or overflowing.
    fun parsePrice(text: String): Long? {
        val trimmed = text.trim()
        if (!pricePattern.matches(trimmed)) return null
        val parts = trimmed.split(".", limit = 2)
        val major = parts[0].toLongOrNull() ?: return null
        val fraction = if (parts.size == 2) parts[1] else ""
        // A zero-digit currency rejects any fraction, even "100.0"; for two digits, "12.5" pads to
        // "50", giving 12 × 100 + 50 = 1250.
        if (fraction.length > minorDigits) return null
        val padded = fraction.padEnd(minorDigits, '0')
        val minor = if (padded.isEmpty()) 0L else padded.toLongOrNull() ?: return null
        return try {
            Math.addExact(Math.multiplyExact(major, factor), minor)
        } catch (_: ArithmeticException) {
            null
        }
    }

    fun format(minor: Long, locale: Locale): String {
        return NumberFormat.getCurrencyInstance(locale).apply {
            currency = Currency.getInstance(code)
            minimumFractionDigits = minorDigits
            maximumFractionDigits = minorDigits
        }.format(BigDecimal.valueOf(minor, minorDigits))
    }

    /**
     * For 2000 at scale 0, stripTrailingZeros gives 2E+3, which toPlainString writes back as
     * "2000"; 1250 at scale 2 gives "12.5".
     */
    fun priceText(minor: Long): String = BigDecimal.valueOf(minor, minorDigits)
        .stripTrailingZeros()
        .toPlainString()

    companion object {
        private val pricePattern = Regex("^[0-9]+(?:\\.[0-9]+)?$")

        fun fromCode(code: String): LedgerCurrency? = entries.firstOrNull { it.code == code }

        fun parsePrice(text: String, currency: String): Long? = fromCode(currency)?.parsePrice(text)
    }
}
