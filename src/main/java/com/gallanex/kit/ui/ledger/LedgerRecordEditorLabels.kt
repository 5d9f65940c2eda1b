/*
 * Holds the record editor's save-button content as a composable RowScope lambda that draws the
 * localized ledger.save text at 16sp semibold, looked up at composition.
 */
package com.gallanex.kit.ui.ledger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.gallanex.kit.i18n.L10n

internal object LedgerRecordEditorLabels {
    internal val saveButton: @Composable RowScope.() -> Unit = {
        Text(L10n.text("ledger.save"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
