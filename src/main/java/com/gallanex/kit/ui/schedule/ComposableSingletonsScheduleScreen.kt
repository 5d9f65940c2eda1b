package com.gallanex.kit.ui.schedule

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallanex.kit.i18n.L10n

/**
 * Each lambda is built once and reused, so recomposition passes the same instance instead of a new
 * one.
 */
object `ComposableSingletons$ScheduleScreenKt` {
    internal val `lambda$1997224650`: @Composable() (RowScope.() -> Unit) =
        @Composable() { Text(text = L10n.text("import.title")) }
    internal val `lambda$_512080436`: @Composable() (RowScope.() -> Unit) =
        @Composable() {
            // The icon's description carries the jump-to-now text, so screen readers announce the
            // action while the visible label stays short.
            Icon(Icons.Filled.MyLocation, L10n.text("schedule.jumpNow"), Modifier.size(15.dp))
            Spacer(modifier = Modifier.width(7.dp))
            Text(text = L10n.text("schedule.now"), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
}
