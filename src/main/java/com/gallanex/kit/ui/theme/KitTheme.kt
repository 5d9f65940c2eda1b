/*
 * Parses hex strings into colours and exposes the active KitPalette through a static composition
 * local. The theme composable picks the light or dark palette from the system setting and maps its
 * tokens onto a Material 3 colour scheme. Content inside the theme can therefore read the same
 * colours either through kitPalette() or through MaterialTheme.
 */
package com.gallanex.kit.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * 把 `RRGGBB`（可带前导 `#`）解析成不透明颜色；无法解析时退回灰色 `#8F8F9B`。
 */
fun hexColor(hex: String): Color {
    // Only the low 24 bits are read, so a leading alpha byte is dropped. A three-digit string such
    // as "FFF" parses to 0xFFF and gives red 0, not white.
    val value = hex.trim().trimStart('#').toLongOrNull(16) ?: 0x8F8F9BL
    return Color(
        ((value shr 16) and 0xFF) / 255f,
        ((value shr 8) and 0xFF) / 255f,
        (value and 0xFF) / 255f,
        1f,
    )
}

/**
 * 当前 [KitPalette] 的静态 composition local，默认为浅色配色。
 */
val LocalKitPalette = staticCompositionLocalOf { KitPalette.light }

/**
 * 返回当前生效配色的便捷入口。
 */
@Composable
fun kitPalette(): KitPalette = LocalKitPalette.current

/**
 * The app's theme: the palette follows the system's dark mode, and Material's own components
 * (dialogs, menus, text fields) take their colours from that same palette.
 */
@Composable
fun GallanexKitTheme(content: @Composable () -> Unit) {
    val palette = if (isSystemInDarkTheme()) KitPalette.dark else KitPalette.light
    val base = if (palette.dark) darkColorScheme() else lightColorScheme()
    // Roles not listed here keep the defaults of the matching Material light or dark scheme.
    val colorScheme = base.copy(
        primary = palette.accentFill,
        onPrimary = palette.onAccent,
        background = palette.background,
        onBackground = palette.ink,
        surface = palette.surface,
        onSurface = palette.ink,
        surfaceVariant = palette.surfaceMuted,
        onSurfaceVariant = palette.muted,
        surfaceContainerHigh = palette.surface,
        outline = palette.line,
    )
    // Providing the palette around MaterialTheme lets Material components and kitPalette() readers
    // see the same set.
    CompositionLocalProvider(LocalKitPalette provides palette) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
