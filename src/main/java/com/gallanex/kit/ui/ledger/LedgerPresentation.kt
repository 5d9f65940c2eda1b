package com.gallanex.kit.ui.ledger

import com.gallanex.kit.core.LedgerCurrency
import com.gallanex.kit.core.LedgerDates
import com.gallanex.kit.core.LedgerDocument
import com.gallanex.kit.core.LedgerError
import com.gallanex.kit.core.LedgerProduct
import com.gallanex.kit.i18n.L10n
import java.time.LocalDate
import java.time.format.DateTimeFormatter

object LedgerPresentation {
    val calendar: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    fun money(amounts: Map<String, Long>): String {
        // Codes are sorted so output order never depends on map order; an unknown currency code
        // shows only the code.
        return amounts.keys.sorted().joinToString(" · ") { code ->
            val value = amounts[code] ?: 0L
            val money = LedgerCurrency.fromCode(code)?.format(value, L10n.currentLocale()) ?: ""
            "$code $money"
        }
    }

    // Built-in products are localized only while their stored name is still the default one.
    fun productName(id: String, snapshot: String): String {
        val product = LedgerDocument.defaultProducts.firstOrNull { it.id == id }
        return when {
            // Ids not in the default list always fall through to the stored snapshot.
            product?.name == snapshot && id == "cheki" -> L10n.text("ledger.product.polaroid")
            product?.name == snapshot && id == "wide-cheki" -> L10n.text("ledger.product.wide")
            product?.name == snapshot && id == "phone-photo" -> L10n.text("ledger.product.mobile")
            else -> snapshot
        }
    }

    fun productDisplayName(product: LedgerProduct): String = productName(product.id, product.name)

    /**
     * Ledger errors show localized text, then the path on a second line; other exceptions use the
     * message, else toString.
     */
    fun error(value: Exception): String = when (value) {
        is LedgerError -> "${L10n.text(value.key)}\n${value.path}"
        else -> value.message ?: value.toString()
    }

    /**
     * Unparseable dates fall back to today instead of failing.
     */
    fun date(value: String): LocalDate = LedgerDates.parse(value) ?: LocalDate.now()
}
