package com.gallanex.kit.ui.agenda

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gallanex.kit.i18n.L10n

// 活动页各 Button 的内容块：图标 + 间距 + 文案。
private val addAgendaLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Add, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text(L10n.text("agenda.add"))
}
/**
 * This icon-to-text gap is 8dp, while the add, edit and delete labels use 6dp.
 */
private val addCalendarLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.CalendarMonth, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    Text(L10n.text("agenda.calendar.add"))
}
/**
 * The icon passes a null content description; the Text after it carries the accessible label, so
 * the action is not read twice.
 */
private val editAgendaLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Edit, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text(L10n.text("agenda.edit"))
}
/**
 * Same 16dp icon and 6dp gap as the add and edit labels.
 */
private val deleteAgendaLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Delete, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text(L10n.text("agenda.delete"))
}
