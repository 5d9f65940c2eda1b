/*
 * Defines the light and dark colour sets as two fixed instances of one data class, and derives a
 * readable data colour by blending a hex colour toward white or black until it stands out from the
 * set's surface. The instances are built with hexColor, and GallanexKitTheme picks one of them
 * from the system dark-mode setting.
 */
package com.gallanex.kit.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import kotlin.math.max
import kotlin.math.min

/**
 * gallanex 语义化颜色令牌，分浅色 [light] 与深色 [dark] 两套：
 *
 * - **accent/accentText/accentFill** 是点色，**onAccent** 是置于点色上的文字色
 * - **ink/muted** 是中性文字色阶；**onInk** 是置于 ink 用色上的文字色
 * - **background/surface/surfaceMuted/surfaceSubtle** 四档表面、**line** 是描边
 *
 * [dark] 标示当前是否为暗色配色。
 */
data class KitPalette(
    val accent: Color,
    val accentText: Color,
    val accentFill: Color,
    val onAccent: Color,
    val ink: Color,
    val onInk: Color,
    val muted: Color,
    val warningText: Color,
    val background: Color,
    val surface: Color,
    val surfaceMuted: Color,
    val surfaceSubtle: Color,
    val line: Color,
    val dark: Boolean,
) {
    /**
     * 把 [hex] 色逐步向白（暗色）或黑（浅色）混合，直到与 [surface] 的对比度达到 3:1；
     * 始终达不到时返回最后一步（纯白 / 纯黑）。
     */
    fun readableDataColor(hex: String): Color {
        // An unparseable hex still yields hexColor's grey fallback, which then goes through the
        // same blending.
        val candidate = hexColor(hex)
        val surfaceLum = surface.luminance().toDouble()
        val target = if (dark) 1f else 0f
        var base = candidate
        // 每步混合 5%，step 0 即原色本身
        for (step in 0..20) {
            // The fraction runs 0, 0.05, … 1.0. At step 10 in the dark set, a channel of 0.8
            // becomes 0.8 × 0.5 + 0.5 × 1 = 0.9.
            val fraction = step / 20f
            // Alpha is forced to 1 so that luminance is measured on an opaque colour.
            base = Color(
                red = candidate.red * (1f - fraction) + fraction * target,
                green = candidate.green * (1f - fraction) + fraction * target,
                blue = candidate.blue * (1f - fraction) + fraction * target,
                alpha = 1f,
            )
            val lumA = base.luminance().toDouble()
            val lumB = surfaceLum
            // This is the ratio of the lighter relative luminance to the darker one, with 0.05
            // added to each. For example, 1.0 against 0.0 gives 1.05 / 0.05 = 21.
            val contrast = (max(lumA, lumB) + 0.05) / (min(lumA, lumB) + 0.05)
            // Stopping at the first passing step returns the least-blended colour that reaches
            // 3:1.
            if (contrast >= 3.0) break
        }
        // If no step passed, base still holds step 20, which is the pure target colour.
        return base
    }

    /**
     * Both sets are created once and shared by every caller, so a caller that needs different
     * values must copy an instance rather than change it.
     */
    companion object {
        // ── light ──
        val light = KitPalette(
            accent = hexColor("F23C6B"),
            accentText = hexColor("CE2853"),
            accentFill = hexColor("D92C59"),
            onAccent = Color.White,
            ink = hexColor("20212B"),
            onInk = Color.White,                  // 在 ink 上 #FFFFFF → 对比 ≈ 16:1
            muted = hexColor("696873"),
            warningText = hexColor("945300"),
            background = hexColor("F8F7F5"),
            surface = hexColor("FFFFFF"),
            surfaceMuted = hexColor("EDEBE8"),
            surfaceSubtle = hexColor("F1F0ED"),
            line = hexColor("EAE8E5"),
            dark = false,
        )

        // ── dark ──
        val dark = KitPalette(
            accent = hexColor("FF7294"),
            accentText = hexColor("FF7294"),
            accentFill = hexColor("D33562"),
            onAccent = Color.White,
            ink = hexColor("EDECF1"),
            onInk = hexColor("20212B"),
            muted = hexColor("AAA9B3"),
            warningText = hexColor("FFB45B"),
            background = hexColor("141519"),
            surface = hexColor("202127"),
            surfaceMuted = hexColor("2A2B33"),
            surfaceSubtle = hexColor("282930"),
            line = hexColor("44434B"),
            dark = true,
        )
    }
}
