package com.gallanex.kit.ui.schedule

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun timelineBoardScrollToNowAction(
    scope: CoroutineScope,
    nowState: MutableState<Instant>,
    start: Instant,
    end: Instant,
    density: Density,
    viewportHeight: Float,
    zoom: Float,
    vertical: ScrollState,
) {
    val now = nowState.value
    // Inside the start-to-end window the board centres on the current time with animation;
    // otherwise it glides back to the top.
    if (isNowVisible(start, end, now)) {
        scrollToNow(
            density = density,
            viewportHeight = viewportHeight,
            scope = scope,
            nowState = nowState,
            start = start,
            zoom = zoom,
            vertical = vertical,
            animated = true,
        )
    } else {
        scope.launch { vertical.animateScrollTo(0) }
    }
}
