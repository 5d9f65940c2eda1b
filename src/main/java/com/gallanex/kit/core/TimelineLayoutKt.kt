@file:JvmName("TimelineLayoutKt")

package com.gallanex.kit.core

import java.time.Instant
import java.time.ZoneId

/** Resolve [date] to its calendar day in this zone, then take that day's start. */
fun ZoneId.kitStartOfDay(date: Instant): Instant {
    // atStartOfDay gives the day's first valid instant when a gap skips midnight.
    val calendarDay = date.atZone(this).toLocalDate()
    return calendarDay.atStartOfDay(this).toInstant()
}
