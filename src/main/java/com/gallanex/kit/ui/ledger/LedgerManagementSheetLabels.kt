/*
 * Holds the management sheet's button contents as composable RowScope lambdas. Three draw one
 * localized text each; the export lambda lays an icon, a gap and a text side by side in the
 * button's row.
 */
package com.gallanex.kit.ui.ledger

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

internal object LedgerManagementSheetLabels {
    /**
     * This label is set at 13sp, unlike the other labels here, which keep the surrounding size.
     */
    internal val deleteSelectedButton: @Composable RowScope.() -> Unit = {
        Text(L10n.text("management.deleteSelected"), fontSize = 13.sp)
    }

    internal val validateButton: @Composable RowScope.() -> Unit = {
        Text(L10n.text("import.validate"), fontWeight = FontWeight.SemiBold)
    }

    internal val applyButton: @Composable RowScope.() -> Unit = {
        Text(L10n.text("ledger.apply"), fontWeight = FontWeight.SemiBold)
    }

    /**
     * The icon has a null content description, so accessibility services read only the text beside
     * it. The 8dp spacer separates the two.
     */
    internal val exportButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.ContentCopy, null, Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        Text(L10n.text("ledger.export"))
    }
}
