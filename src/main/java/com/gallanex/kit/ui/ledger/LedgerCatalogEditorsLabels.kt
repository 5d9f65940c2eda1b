/*
 * Holds the catalog editors' save-button labels as shared composable lambdas with a RowScope
 * receiver, which is the shape of a Material button's content slot. Each looks up its text through
 * L10n.text when it composes, so it follows the app language of that moment.
 */
package com.gallanex.kit.ui.ledger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.gallanex.kit.i18n.L10n

internal object LedgerCatalogEditorsLabels {
    /**
     * All four lambdas draw the same 16sp semibold ledger.save text.
     */
    internal val memberSaveButton: @Composable RowScope.() -> Unit = {
        Text(L10n.text("ledger.save"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val groupSaveButton: @Composable RowScope.() -> Unit = {
        Text(L10n.text("ledger.save"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val productSaveButton: @Composable RowScope.() -> Unit = {
        Text(L10n.text("ledger.save"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val eventSaveButton: @Composable RowScope.() -> Unit = {
        Text(L10n.text("ledger.save"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
