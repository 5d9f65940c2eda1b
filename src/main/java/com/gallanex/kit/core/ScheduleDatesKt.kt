@file:JvmName("ScheduleDatesKt")

package com.gallanex.kit.core

import java.time.Instant

/**
 * Rounds half up: nano 999_600_000 adds 1000 ms, carrying into the next second.
 */
fun Instant.millisRounded(): Long = (epochSecond * 1_000L) + ((nano + 500_000) / 1_000_000L)
