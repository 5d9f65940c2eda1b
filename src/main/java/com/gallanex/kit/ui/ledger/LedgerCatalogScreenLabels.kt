/*
 * Holds the catalog screen's add-button labels as composable RowScope lambdas, each drawing one
 * semibold localized text that is looked up when it composes.
 */
package com.gallanex.kit.ui.ledger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.gallanex.kit.i18n.L10n

internal object LedgerCatalogScreenLabels {
    /**
     * Unlike the editors' save labels, these set no font size, so the size comes from the
     * surrounding text style.
     */
    internal val addMemberButton: @Composable RowScope.() -> Unit = {
        Text(L10n.text("ledger.member.add"), fontWeight = FontWeight.SemiBold)
    }

    internal val addProductButton: @Composable RowScope.() -> Unit = {
        Text(L10n.text("ledger.product.add"), fontWeight = FontWeight.SemiBold)
    }

    internal val addEventButton: @Composable RowScope.() -> Unit = {
        Text(L10n.text("ledger.event.add"), fontWeight = FontWeight.SemiBold)
    }
}
