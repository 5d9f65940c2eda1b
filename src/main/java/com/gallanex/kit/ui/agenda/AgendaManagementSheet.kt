package com.gallanex.kit.ui.agenda

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.i18n.L10n

// 管理面板里各 Button 的内容块。
private val deleteSelectedLabel: @Composable RowScope.() -> Unit = {
    Text(L10n.text("management.deleteSelected"), fontSize = 13.sp)
}
/**
 * Keeps the Button's default text size, unlike the 13sp delete label, and only adds SemiBold
 * weight.
 */
private val importValidateLabel: @Composable RowScope.() -> Unit = {
    Text(L10n.text("import.validate"), fontWeight = FontWeight.SemiBold)
}
private val applyBackupLabel: @Composable RowScope.() -> Unit = {
    Text(L10n.text("agenda.backup.apply"), fontWeight = FontWeight.SemiBold)
}
/**
 * The icon has a null content description because the text beside it names the action, so screen
 * readers announce the label once.
 */
private val exportBackupLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.ContentCopy, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    Text(L10n.text("agenda.backup.export"))
}
