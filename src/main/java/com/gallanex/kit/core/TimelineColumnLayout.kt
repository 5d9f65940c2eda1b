/*
 * Holds computed placements, total width and maximum lane count.
 */
package com.gallanex.kit.core

data class TimelineColumnLayout(
    val placements: List<TimelinePlacement>,
    val width: Double,
    val maximumLaneCount: Int
)
