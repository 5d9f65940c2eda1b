package com.gallanex.kit.ui.agenda

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.gallanex.kit.i18n.L10n

// 保存按钮文案。
private val agendaSaveLabel: @Composable RowScope.() -> Unit = {
    Text(L10n.text("agenda.save"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}
