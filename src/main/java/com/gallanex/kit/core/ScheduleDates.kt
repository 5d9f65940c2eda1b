package com.gallanex.kit.core

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/** Timestamp helpers for schedule data. */
object ScheduleDates {
    /**
     * Seconds and a Z or ±HH:MM offset are required; fractional seconds are optional.
     */
    private val timestampPattern = Regex(
        """^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:\.[0-9]+)?(?:Z|[+-][0-9]{2}:[0-9]{2})$""",
    )
    // Writes timestamps with millisecond precision and an ISO offset.
    private val writer = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSXXX")

    fun parseTimestamp(text: String): Instant? {
        if (!timestampPattern.matches(text)) return null
        // Year, month, day, hour, minute, second; out-of-range time fields are rejected before parsing.
        val parts = text.take(19).split(Regex("[^0-9]+")).filter { it.isNotEmpty() }.mapNotNull { it.toIntOrNull() }
        // Year 0000 is rejected too; other invalid dates still fail in Instant.parse.
        if (parts.size != 6 || parts[0] <= 0 || parts[3] >= 24 || parts[4] >= 60 || parts[5] >= 60) return null
        return try { Instant.parse(text) } catch (e: DateTimeParseException) { null }
    }

    /** Formats [date], rounded to the nearest millisecond, in [zone]. */
    fun timestamp(date: Instant, zone: ZoneId = ZoneOffset.UTC): String =
        writer.withZone(zone).format(Instant.ofEpochMilli(date.millisRounded()))

    /**
     * Negative when date is before after; 90 seconds apart gives 1.5.
     */
    fun minutes(date: Instant, after: Instant): Double = (date.toEpochMilli() - after.toEpochMilli()) / 60_000.0
}

/**
 * Rounds half up: nano 999_600_000 adds 1000 ms, carrying into the next second.
 */
fun Instant.millisRounded(): Long = (epochSecond * 1_000L) + ((nano + 500_000) / 1_000_000L)
