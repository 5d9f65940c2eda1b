package com.gallanex.kit.ui.schedule

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun timelineBoardScrollToTopAction(
    scope: CoroutineScope,
    nowState: MutableState<Instant>,
    start: Instant,
    end: Instant,
    density: Density,
    viewportHeight: Float,
    vertical: ScrollState,
    zoom: Float,
) {
    val now = nowState.value
    if (isNowVisible(start, end, now)) {
        // Same choice as the scroll-to-now action, but the move is instant, and falling back to
        // the top skips animation too.
        scrollToNow(
            density = density,
            viewportHeight = viewportHeight,
            scope = scope,
            nowState = nowState,
            start = start,
            zoom = zoom,
            vertical = vertical,
            animated = false,
        )
    } else {
        scope.launch { vertical.scrollTo(0) }
    }
}
