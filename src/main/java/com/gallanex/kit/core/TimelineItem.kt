package com.gallanex.kit.core

import java.time.Instant

/** An interval to be laid out. No venue, no labels: lanes come from time alone. */
data class TimelineItem(val id: String, val start: Instant, val end: Instant)
