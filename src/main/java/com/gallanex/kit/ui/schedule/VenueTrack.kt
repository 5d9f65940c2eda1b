package com.gallanex.kit.ui.schedule

import com.gallanex.kit.core.TimelineColumnLayout

/** 一个会场列及其场次与 lane 布局。 */
private data class VenueTrack(
    val column: VenueColumn,
    val entries: List<SessionEntry>,
    val layout: TimelineColumnLayout,
)
