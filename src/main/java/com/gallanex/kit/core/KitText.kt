package com.gallanex.kit.core

import com.gallanex.kit.i18n.L10n
import java.text.Collator
import java.text.Normalizer
import java.util.Locale

/**
 * The one matching and sorting rule of every search box and list: matching ignores case and
 * accents, sorting follows the app language and reads runs of digits as numbers.
 */
object KitText {
    private val whitespace = Regex("\\s+")
    private val marks = Regex("\\p{M}+")
    private val numberOrText = Regex("[0-9]+|[^0-9]+")

    /** The query's words; a blank query has none. */
    fun words(query: String): List<String> = query.split(whitespace).filter { it.isNotEmpty() }

    fun contains(text: String, word: String): Boolean = standardContains(text, word)

    /** An empty search matches every value. */
    fun standardContains(value: String, search: String): Boolean = fold(value).contains(fold(search))

    fun standardCompare(left: String, right: String): Int {
        val collator = Collator.getInstance(L10n.currentLocale()).apply { strength = Collator.SECONDARY }
        val leftParts = numberOrText.findAll(left).map { it.value }.toList()
        val rightParts = numberOrText.findAll(right).map { it.value }.toList()
        for (index in 0 until minOf(leftParts.size, rightParts.size)) {
            val a = leftParts[index]
            val b = rightParts[index]
            // "2" sorts before "10": digit runs compare by value, then by length for leading zeros.
            val comparison = if (a[0] in '0'..'9' && b[0] in '0'..'9') {
                compareValuesBy(a, b, { it.trimStart('0').length }, { it.trimStart('0') }, { it.length })
            } else {
                collator.compare(a, b)
            }
            if (comparison != 0) return comparison
        }
        return leftParts.size.compareTo(rightParts.size)
    }

    private fun fold(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKD).replace(marks, "").lowercase(Locale.ROOT)
}
