package com.gallanex.kit.ui.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.theme.kitPalette

// Main catalog screen: the title row with the add menu, the tab bar, the search
// field and the list of the selected catalog, plus the editor for the open sheet.
@Composable
fun LedgerCatalogScreen(store: LedgerStore) {
    val p = kitPalette()
    var tab by remember { mutableStateOf(0) } // 0 members, 1 products, 2 events
    var query by remember { mutableStateOf("") }
    // Null means no editor is open, so only one editor shows at a time. Opening from the menu
    // passes null to create a new item, and catalog rows pass an existing one.
    var sheet by remember { mutableStateOf<CatalogSheet?>(null) }
    var menu by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // title + top-right +
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L10n.text("ledger.catalog.title"), color = p.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // The Box gives the DropdownMenu its anchor at the add icon.
            Box {
                // The 42dp circle with 10dp padding on each side leaves the icon 22dp wide.
                Icon(Icons.Filled.Add, contentDescription = L10n.text("ledger.catalog.add"), tint = p.accentText,
                    modifier = Modifier.size(42.dp).background(p.accent.copy(alpha = .1f), CircleShape).padding(10.dp).clickable { menu = true })
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Each item collapses the menu before opening an editor, so the two never show
                    // together.
                    DropdownMenuItem(text = { Text(L10n.text("ledger.member.add"), color = p.ink) }, onClick = { menu = false; sheet = CatalogSheet.Member(null) })
                    // Groups can be created here although no tab lists them.
                    DropdownMenuItem(text = { Text(L10n.text("ledger.group.add"), color = p.ink) }, onClick = { menu = false; sheet = CatalogSheet.Group(null) })
                    DropdownMenuItem(text = { Text(L10n.text("ledger.product.add"), color = p.ink) }, onClick = { menu = false; sheet = CatalogSheet.Product(null) })
                    DropdownMenuItem(text = { Text(L10n.text("ledger.event.add"), color = p.ink) }, onClick = { menu = false; sheet = CatalogSheet.Event(null) })
                }
            }
        }

        // segment
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(p.surfaceMuted).padding(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            CatalogTab(L10n.text("ledger.catalog.members"), tab == 0, Modifier.weight(1f)) { tab = 0 }
            CatalogTab(L10n.text("ledger.catalog.products"), tab == 1, Modifier.weight(1f)) { tab = 1 }
            CatalogTab(L10n.text("ledger.catalog.events"), tab == 2, Modifier.weight(1f)) { tab = 2 }
        }

        // search
        Row(
            Modifier.fillMaxWidth().background(p.surface, RoundedCornerShape(16.dp)).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Search, contentDescription = null, tint = p.muted, modifier = Modifier.size(17.dp))
            Spacer(Modifier.width(10.dp))
            // Transparent container and indicator colours let the row's rounded surface show
            // behind the field.
            TextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text(L10n.text("ledger.catalog.search"), color = p.muted, fontSize = 14.sp) },
                singleLine = true,
                textStyle = TextStyle(color = p.ink, fontSize = 15.sp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent),
            )
        }

        // The same query is kept across tab switches. The else branch shows events for tab 2 and
        // for any other value.
        when (tab) {
            0 -> MemberCatalog(store, query) { sheet = it }
            1 -> ProductCatalog(store, query) { sheet = it }
            else -> EventCatalog(store, query) { sheet = it }
        }

        // This adds to the 16dp gap and the 20dp padding, so the content ends 56dp past the last
        // list item.
        Spacer(Modifier.height(20.dp))
    }

    // The value is copied into s so the when can smart-cast it, which a delegated var does not
    // allow. The editor sits outside the scrolling Column, so it neither scrolls nor takes the
    // 20dp padding. Every editor closes by clearing sheet, and onChanged does nothing here.
    when (val s = sheet) {
        is CatalogSheet.Member -> LedgerMemberEditor(store, s.membership, onChanged = {}, onClose = { sheet = null })
        is CatalogSheet.Group -> LedgerGroupEditor(store, s.group, onChanged = {}, onClose = { sheet = null })
        is CatalogSheet.Product -> LedgerProductEditor(store, s.product, onChanged = {}, onClose = { sheet = null })
        is CatalogSheet.Event -> LedgerEventEditor(store, s.event, onChanged = {}, onClose = { sheet = null })
        null -> Unit
    }
}
