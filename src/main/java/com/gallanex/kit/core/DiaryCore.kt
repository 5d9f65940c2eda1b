/*
 * Turns ledger events into diary event contexts, cleans and parses tags, filters entries by a word
 * query, and renders an entry as plain text or Markdown. Both renderers emit the same sections in
 * the same order, separated by blank lines. Only the Markdown renderer escapes inline text and
 * adds heading, list and tag markers.
 */
package com.gallanex.kit.core

import java.text.Normalizer
import java.time.LocalDate

object DiaryCore {
    fun context(
        from: LedgerEvent,
        defaultDate: String = LedgerDates.string(LocalDate.now()),
    ): DiaryEventContext {
        // A missing or unparseable event date falls back to defaultDate, which is today's date
        // when the caller passes none.
        val date = from.date?.takeIf { LedgerDates.parse(it) != null } ?: defaultDate
        return DiaryEventContext(
            ledgerEventID = from.id,
            name = from.name,
            date = date,
            city = from.city.orEmpty(),
            venue = from.venue.orEmpty(),
            address = from.address.orEmpty(),
        )
    }

    fun normalizeTags(tags: List<String>): List<String> {
        val seen = linkedSetOf<String>()
        val normalized = mutableListOf<String>()
        tags.forEach { raw ->
            val tag = Normalizer.normalize(raw.trim().trim('#', '＃').trim(), Normalizer.Form.NFC)
            // Deduplication ignores case but keeps the first spelling, so ["Jazz", "jazz"] yields
            // ["Jazz"].
            if (tag.isNotEmpty() && seen.add(tag.lowercase())) normalized += tag
        }
        return normalized
    }

    /**
     * Splits on ASCII and full-width commas and semicolons, the ideographic comma and newlines.
     */
    fun parseTags(text: String): List<String> =
        normalizeTags(text.split(Regex("[,，、;；\\n]")))

    fun search(entries: List<DiaryEntry>, query: String): List<DiaryEntry> {
        val needles = KitText.words(query)
        // An empty query matches every entry.
        if (needles.isEmpty()) return entries
        return entries.filter { entry ->
            val haystack = (
                listOf(
                    entry.title,
                    entry.body,
                    entry.summary,
                    entry.event.name,
                    entry.event.date,
                    entry.event.city,
                    entry.event.venue,
                    entry.event.address,
                ) + entry.tags
                ).joinToString("\n")
            // Every query word must appear somewhere in the joined fields and tags, so different
            // words may match different fields.
            needles.all { KitText.contains(haystack, it) }
        }
    }

    fun plainText(entry: DiaryEntry): String =
        buildList {
            if (entry.title.isNotEmpty()) add(entry.title)
            val context = listOf(
                entry.event.name,
                entry.event.date,
                entry.event.city,
                entry.event.venue,
                entry.event.address,
            ).filter(String::isNotEmpty)
            if (context.isNotEmpty()) add(context.joinToString("\n"))
            if (entry.tags.isNotEmpty()) add(entry.tags.joinToString(" ") { "#$it" })
            if (entry.summary.isNotEmpty()) add(entry.summary)
            if (entry.body.isNotEmpty()) add(entry.body)
        }.joinToString("\n\n") + "\n"

    fun markdown(entry: DiaryEntry): String =
        buildList {
            if (entry.title.isNotEmpty()) add("# ${escapeInline(entry.title)}")
            val context = listOf(
                entry.event.name,
                entry.event.date,
                entry.event.city,
                entry.event.venue,
                entry.event.address,
            ).filter(String::isNotEmpty)
            if (context.isNotEmpty()) add(context.joinToString("\n") { "- ${escapeInline(it)}" })
            if (entry.tags.isNotEmpty()) add(entry.tags.joinToString(" ") { "#${escapeInline(it)}" })
            if (entry.summary.isNotEmpty()) add(entry.summary)
            if (entry.body.isNotEmpty()) add(entry.body)
        }.joinToString("\n\n") + "\n"

    private fun escapeInline(value: String): String {
        // Backslashes are escaped first so the backslashes added below are not doubled.
        var escaped = value.replace("\\", "\\\\")
        for (character in listOf("`", "*", "_", "{", "}", "[", "]", "<", ">", "#")) {
            escaped = escaped.replace(character, "\\" + character)
        }
        // Line breaks become spaces so a value stays on its heading, list item or tag line.
        return escaped.replace("\r\n", " ").replace("\n", " ").replace("\r", " ")
    }
}
