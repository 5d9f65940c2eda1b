@file:JvmName("ScheduleDemoKt")

package com.gallanex.kit.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Midnight in UTC, not in the event's zone.
 */
fun kitInstantOfLocalDate(date: LocalDate): Instant {
    return date.atStartOfDay(ZoneOffset.UTC).toInstant()
}

/**
 * Invalid or unknown IDs fall back to UTC instead of throwing.
 */
fun kitZoneOrGMT(identifier: String): ZoneId {
    return try {
        ZoneId.of(identifier)
    } catch (e: Exception) {
        ZoneOffset.UTC
    }
}
