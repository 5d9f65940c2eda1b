package com.gallanex.kit.core

import java.time.Instant

/** An AgendaEntry with its own [start, end] window and a [phase]. */
internal data class TransferStop(
    val entry: AgendaEntry,
    val start: Instant,
    val end: Instant,
    val phase: Int,
)
