package com.gallanex.kit.ui.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.ui.theme.kitPalette

// ---- 读写屏幕状态 MutableState 的文件内助手 ----
private fun readIntState2(entry: MutableState<Int>): Int = entry.value

/**
 * Writing value schedules recomposition of every composable that read this state.
 */
private fun writeIntState2(entry: MutableState<Int>, value: Int) {
    entry.value = value
}

/**
 * Null is returned unchanged; the caller decides what an absent title means.
 */
private fun readStringState2(title: MutableState<String?>): String? = title.value

private fun readSheetState2(entry: MutableState<CatalogSheet?>): CatalogSheet? = entry.value

private fun readFlagState2(entry: MutableState<Boolean>): Boolean = entry.value

private fun writeFlagState2(entry: MutableState<Boolean>, value: Boolean) {
    entry.value = value
}

// 单个 tab chip：选中时铺 surface 底色并高亮文字，点击触发 onClick。
@Composable
private fun CatalogTab(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val p = kitPalette()
    // Clip comes before background and clickable, so the selected fill and the press ripple both
    // stay inside the 9dp rounded corners. Unselected chips are transparent and show the parent
    // behind them.
    Box(
        modifier = modifier
            .height(38.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) p.surface else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(text = label, color = if (selected) p.accentText else p.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
}
