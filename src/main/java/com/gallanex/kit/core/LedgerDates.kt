/*
 * Reads and writes calendar dates as strict four-two-two digit text, turning malformed or
 * impossible input into null.
 */
package com.gallanex.kit.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object LedgerDates {

    private val datePattern = Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}$")
    private val writer = DateTimeFormatter.ofPattern("uuuu-MM-dd")

    fun parse(text: String): LocalDate? {
        if (!datePattern.matches(text)) return null
        val parts = text.split("-").mapNotNull { it.toIntOrNull() }
        // Year zero is rejected here, and LocalDate.of throws for dates such as 2023-02-30, which
        // the catch maps to null.
        if (parts.size != 3 || parts[0] <= 0) return null
        return try {
            LocalDate.of(parts[0], parts[1], parts[2])
        } catch (_: Exception) {
            null
        }
    }

    fun string(date: LocalDate): String = writer.format(date)

    fun string(instant: Instant, zone: ZoneId): String =
        writer.format(instant.atZone(zone).toLocalDate())
}
