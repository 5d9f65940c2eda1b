package com.gallanex.kit.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 底部 Tab 描述。
 *
 * [labelKey] 是 i18n key。
 */
data class RootTab(
    val module: Int,
    val labelKey: String,
    val icon: ImageVector,
)
