/*
 * Assigns overlapping time intervals to side-by-side lanes and sizes a column to fit them. place
 * sorts the items and groups them into clusters of chained overlaps, and placeCluster gives each
 * item the lowest lane already free. column calls place and widens the column for the largest lane
 * count. kitStartOfDay maps an instant to the start of its calendar day in the receiver zone.
 */
package com.gallanex.kit.core

import java.time.Instant
import java.time.ZoneId
import kotlin.math.max

object TimelineLayout {
    /**
     * A column wide enough for every lane at [minimumLaneWidth], but no
     * narrower than [minimumColumnWidth].
     */
    fun column(
        sessions: List<TimelineItem>,
        minimumColumnWidth: Double,
        minimumLaneWidth: Double,
    ): TimelineColumnLayout {
        require(minimumColumnWidth.isFinite() && minimumColumnWidth > 0)
        require(minimumLaneWidth.isFinite() && minimumLaneWidth > 0)
        val placements = place(sessions)
        // An empty input yields no placements, so lanes falls back to 1.
        val lanes = max(1, placements.maxOfOrNull { it.laneCount } ?: 1)
        return TimelineColumnLayout(
            placements,
            max(minimumColumnWidth, lanes * minimumLaneWidth),
            lanes,
        )
    }

    /** Partition into time-overlap connected components; color/venue never enters. */
    fun place(sessions: List<TimelineItem>): List<TimelinePlacement> {
        val ordered = sessions.sortedWith(compareBy({ it.start }, { it.end }, { it.id }))
        val result = mutableListOf<TimelinePlacement>()
        var cluster = mutableListOf<TimelineItem>()
        var clusterEnd: Instant? = null

        for (item in ordered) {
            // An item starting exactly at clusterEnd touches but doesn't overlap, so it opens a
            // new cluster.
            if (clusterEnd != null && item.start >= clusterEnd) {
                placeCluster(cluster, result)
                cluster = mutableListOf()
                clusterEnd = null
            }
            cluster.add(item)
            clusterEnd = if (clusterEnd == null) item.end else maxOf(clusterEnd, item.end)
        }
        if (cluster.isNotEmpty()) placeCluster(cluster, result)
        return result
    }

    private fun placeCluster(cluster: List<TimelineItem>, out: MutableList<TimelinePlacement>) {
        val laneEnds = mutableListOf<Instant>()
        val assigned = cluster.map { item ->
            val lane = laneEnds.indexOfFirst { it <= item.start }.let {
                if (it >= 0) {
                    laneEnds[it] = item.end
                    it
                } else {
                    laneEnds.add(item.end)
                    laneEnds.size - 1
                }
            }
            item.id to lane
        }
        for ((id, lane) in assigned) {
            // laneEnds.size is read after the whole cluster is assigned, so every item shares one
            // count.
            out.add(TimelinePlacement(id, lane, laneEnds.size))
        }
    }
}

/** Resolve [date] to its calendar day in this zone, then take that day's start. */
fun ZoneId.kitStartOfDay(date: Instant): Instant {
    val calendarDay = date.atZone(this).toLocalDate()
    return calendarDay.atStartOfDay(this).toInstant()
}
