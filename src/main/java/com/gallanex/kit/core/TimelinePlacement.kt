package com.gallanex.kit.core

/** Where one session sits inside its column; 0.0–1.0. */
data class TimelinePlacement(val id: String, val lane: Int, val laneCount: Int) {
    /**
     * Lane 1 of 3 gives x 0.333 and width 0.333.
     */
    val relativeX: Double get() = lane.toDouble() / laneCount
    val relativeWidth: Double get() = 1.0 / laneCount
}
