package com.gallanex.kit.ui.ledger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.LedgerEvent
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.theme.kitPalette

// Centered icon and localized message shown when a catalog has no entries.
@Composable
private fun EmptyCatalogState(
    key: String,
    icon: ImageVector,
) {
    val palette = kitPalette()
    Column(
        Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Null content description marks the icon as decorative, so screen readers skip it and
        // announce only the message below.
        Icon(icon, null, modifier = Modifier.size(32.dp), tint = palette.accentText)
        // The key is a localization key, not display text; it is resolved at composition.
        Text(L10n.text(key), color = palette.muted, fontSize = 14.sp)
    }
}

// Opens the sheet for the clicked event.
private fun eventItemClick(onOpen: (CatalogSheet) -> Unit, event: LedgerEvent) { onOpen(CatalogSheet.Event(event)) }

/**
 * Writing the value recomposes every reader of this tab state.
 */
private fun setCatalogTab(state: MutableState<String>, value: String) { state.value = value }

/**
 * The state holds a single sheet, so opening one replaces any sheet already shown.
 */
private fun setCatalogSheet(state: MutableState<CatalogSheet>, sheet: CatalogSheet) { state.value = sheet }
