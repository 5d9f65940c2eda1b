/*
 * Measures schedule label text with a Compose TextMeasurer and returns heights in
 * density-independent units by dividing pixel sizes by density. All measuring methods share
 * labelStyle, so weight and font padding match; fit shrinks the font until a label fits a box,
 * laneWidth widens a lane until it fits at the minimum size.
 */
package com.gallanex.kit.ui.schedule

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

class TimelineTypography(
    private val measurer: TextMeasurer,
    private val density: Float,
) {
    data class Fit(
        val fontSize: Float,
        val height: Float,
        val lineCount: Int,
    )

    fun labelStyle(
        size: Float,
        weight: FontWeight = FontWeight.Bold,
        monospace: Boolean = false,
    ): TextStyle = TextStyle(
        fontFamily = if (monospace) FontFamily.Monospace else null,
        fontSize = size.sp,
        fontWeight = weight,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )

    fun wrappedHeight(
        text: String,
        width: Float,
        size: Float,
        weight: FontWeight = FontWeight.Bold,
        maxLines: Int = Int.MAX_VALUE,
    ): Float =
        measurer.measure(
            text = AnnotatedString(text),
            style = labelStyle(size, weight),
            maxLines = maxLines,
            constraints = Constraints(maxWidth = max(1f, density * width).toInt()),
        ).size.height / density

    fun textHeight(
        artist: String,
        width: Float,
        size: Float,
        weight: FontWeight = FontWeight.Bold,
    ): Float =
        measurer.measure(
            text = AnnotatedString(artist), style = labelStyle(size, weight),
            constraints = Constraints(maxWidth = max(1f, density * width).toInt()),
        ).size.height / density

    /**
     * Height of one unwrapped line, measured from a short sample string.
     */
    fun singleLineHeight(size: Float, weight: FontWeight = FontWeight.Bold): Float =
        measurer.measure(text = AnnotatedString("Ag"), style = labelStyle(size, weight))
            .size.height / density

    fun timeLineHeight(): Float =
        measurer.measure(text = AnnotatedString("00:00"), style = labelStyle(9f, FontWeight.Medium, true))
            .size.height / density

    fun fit(
        artist: String,
        width: Float,
        height: Float,
        preferredSize: Float,
        minimumSize: Float,
    ): Fit {
        var size = preferredSize
        // Steps down by 0.5, clamped to minimumSize; e.g. preferred 14, minimum 11 tries 14, 13.5
        // and so on, stopping at 11 even if the text still overflows.
        while (size > minimumSize && textHeight(artist, width, size) > height) {
            size = max(size - 0.5f, minimumSize)
        }
        val measuredHeight = textHeight(artist, width, size)
        val preferredLineHeight = singleLineHeight(size)
        return Fit(
            fontSize = size,
            height = min(max(measuredHeight, preferredLineHeight), height),
            lineCount = if (measuredHeight <= height) 0 else max(1, (height / preferredLineHeight).toInt()),
        )
    }

    fun laneWidth(
        artist: String,
        height: Float,
        minimumWidth: Float,
        minimumFontSize: Float,
    ): Float {
        // Insets come off top and bottom; e.g. height 30 has inset 2, leaving 26, never below 1.
        val availableHeight = max(height - verticalInset(height) * 2f, 1f)
        // e.g. minimumWidth 180 allows growth up to 320.
        val maximumWidth = 320f * minimumWidth / 180f
        var width = minimumWidth
        while (width < maximumWidth) {
            // 37 units of fixed horizontal space are kept out of the text area.
            val textWidth = max(width - 28f - 6f - 3f, 1f)
            if (textHeight(artist, textWidth, minimumFontSize) <= availableHeight) break
            // Grows in steps of 20, clamped so the last step lands on maximumWidth, which is
            // returned without being measured.
            width = min(width + 20f, maximumWidth)
        }
        return width
    }

    companion object {
        fun verticalInset(height: Float): Float = when {
            height < 24f -> 1f
            height < 44f -> 2f
            else -> 6f
        }
    }
}
