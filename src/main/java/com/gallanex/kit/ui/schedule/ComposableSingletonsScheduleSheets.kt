package com.gallanex.kit.ui.schedule

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.gallanex.kit.i18n.L10n

object `ComposableSingletons$ScheduleSheetsKt` {
    /**
     * Validate and apply labels both use SemiBold, keeping the two actions visually equal.
     */
    internal val `lambda$_1955746358`: @Composable() (RowScope.() -> Unit) =
        @Composable() { Text(text = L10n.text("import.validate"), fontWeight = FontWeight.SemiBold) }
    internal val `lambda$194084398`: @Composable() (RowScope.() -> Unit) =
        @Composable() { Text(text = L10n.text("import.apply"), fontWeight = FontWeight.SemiBold) }
    /**
     * A blank 24dp item; its LazyItemScope receiver means it only runs as lazy list content.
     */
    internal val `lambda$_389224919`: @Composable() (LazyItemScope.() -> Unit) =
        @Composable() { Spacer(Modifier.height(24.dp)) }
}
