/*
 * Shows a browsable catalog of a LedgerStore's members (grouped), products and events, with a
 * shared search field, and opens an editor for the entry the user picks. LedgerCatalogScreen owns
 * four pieces of remembered state: the selected tab, the search query, the dropdown flag and the
 * open sheet. It passes the store and query down to the one catalog that matches the tab. Every
 * catalog reports a pick through an onSheet callback that stores a CatalogSheet. After the
 * scrolling content, that sheet decides which editor is composed, and each editor's onClose sets
 * it back to null.
 */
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
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.LedgerCurrency
import com.gallanex.kit.core.LedgerEvent
import com.gallanex.kit.core.LedgerGroup
import com.gallanex.kit.core.LedgerMembership
import com.gallanex.kit.core.LedgerProduct
import com.gallanex.kit.core.activeGroups
import com.gallanex.kit.core.activeMembers
import com.gallanex.kit.core.activeMemberships
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.kitStandardContains
import com.gallanex.kit.ui.common.kitStandardSort
import com.gallanex.kit.ui.theme.kitPalette

// Main catalog screen: the title row with the add menu, the tab bar, the search
// field and the list of the selected catalog, plus the editor for the open sheet.
@Composable
fun LedgerCatalogScreen(store: LedgerStore) {
    val palette = kitPalette()
    var tab by remember { mutableStateOf(0) } // 0 members, 1 products, 2 events
    var query by remember { mutableStateOf("") }
    // A null sheet means no editor is on screen. A non-null sheet picks the editor by its variant,
    // and a null payload inside it asks for a new entry rather than an edit.
    var sheet by remember { mutableStateOf<CatalogSheet?>(null) }
    // Expanded flag of the add dropdown: only the icon's click sets it true, and dismissal or any
    // item resets it to false.
    var menu by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // title + top-right +
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L10n.text("ledger.catalog.title"), color = palette.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Box {
                // Because clickable comes after padding(10.dp), only the inner 22dp area of the
                // 42dp circle responds to taps.
                Icon(Icons.Filled.Add, contentDescription = L10n.text("ledger.catalog.add"), tint = palette.accentText,
                    modifier = Modifier.size(42.dp).background(palette.accent.copy(alpha = .1f), CircleShape).padding(10.dp).clickable { menu = true })
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Each item closes the menu first, then stores a sheet with a null payload so
                    // the matching editor opens empty for a new entry.
                    DropdownMenuItem(text = { Text(L10n.text("ledger.member.add"), color = palette.ink) }, onClick = { menu = false; sheet = CatalogSheet.Member(null) })
                    DropdownMenuItem(text = { Text(L10n.text("ledger.group.add"), color = palette.ink) }, onClick = { menu = false; sheet = CatalogSheet.Group(null) })
                    DropdownMenuItem(text = { Text(L10n.text("ledger.product.add"), color = palette.ink) }, onClick = { menu = false; sheet = CatalogSheet.Product(null) })
                    DropdownMenuItem(text = { Text(L10n.text("ledger.event.add"), color = palette.ink) }, onClick = { menu = false; sheet = CatalogSheet.Event(null) })
                }
            }
        }

        // segment
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(palette.surfaceMuted).padding(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the bar into three same-width tabs, and each lambda just stores
            // that tab's index.
            CatalogTab(L10n.text("ledger.catalog.members"), tab == 0, Modifier.weight(1f)) { tab = 0 }
            CatalogTab(L10n.text("ledger.catalog.products"), tab == 1, Modifier.weight(1f)) { tab = 1 }
            CatalogTab(L10n.text("ledger.catalog.events"), tab == 2, Modifier.weight(1f)) { tab = 2 }
        }

        // search
        Row(
            Modifier.fillMaxWidth().background(palette.surface, RoundedCornerShape(16.dp)).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Search, contentDescription = null, tint = palette.muted, modifier = Modifier.size(17.dp))
            Spacer(Modifier.width(10.dp))
            // Every keystroke updates query, which recomposes the selected catalog below and
            // refilters it with the new text.
            TextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text(L10n.text("ledger.catalog.search"), color = palette.muted, fontSize = 14.sp) },
                singleLine = true,
                textStyle = TextStyle(color = palette.ink, fontSize = 15.sp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent),
            )
        }

        // Any tab value other than 0 or 1 falls through to the event catalog.
        when (tab) {
            0 -> MemberCatalog(store, query) { sheet = it }
            1 -> ProductCatalog(store, query) { sheet = it }
            else -> EventCatalog(store, query) { sheet = it }
        }

        Spacer(Modifier.height(20.dp))
    }

    // The editor is composed after the scrolling Column, not inside it, so it is not part of the
    // scrolled list. Closing it clears sheet, which removes it on the next recomposition.
    when (val s = sheet) {
        is CatalogSheet.Member -> LedgerMemberEditor(store, s.membership, onChanged = {}, onClose = { sheet = null })
        is CatalogSheet.Group -> LedgerGroupEditor(store, s.group, onChanged = {}, onClose = { sheet = null })
        is CatalogSheet.Product -> LedgerProductEditor(store, s.product, onChanged = {}, onClose = { sheet = null })
        is CatalogSheet.Event -> LedgerEventEditor(store, s.event, onChanged = {}, onClose = { sheet = null })
        null -> Unit
    }
}

/**
 * Because the interface is sealed, the when over sheet in LedgerCatalogScreen must list every
 * variant. A new kind of sheet needs its own editor branch there. In each variant a null payload
 * means create and a value means edit that entry.
 */
private sealed interface CatalogSheet {
    data class Product(val product: LedgerProduct?) : CatalogSheet
    data class Group(val group: LedgerGroup?) : CatalogSheet
    data class Member(val membership: LedgerMembership?) : CatalogSheet
    data class Event(val event: LedgerEvent?) : CatalogSheet
}

// ---- 读写屏幕状态 MutableState 的文件内助手 ----
private fun readIntState2(entry: MutableState<Int>): Int = entry.value

private fun writeIntState2(entry: MutableState<Int>, value: Int) {
    entry.value = value
}

private fun readStringState2(title: MutableState<String?>): String? = title.value

private fun readSheetState2(entry: MutableState<CatalogSheet?>): CatalogSheet? = entry.value

private fun readFlagState2(entry: MutableState<Boolean>): Boolean = entry.value

private fun writeFlagState2(entry: MutableState<Boolean>, value: Boolean) {
    entry.value = value
}

// 单个 tab chip：选中时铺 surface 底色并高亮文字，点击触发 onClick。
@Composable
private fun CatalogTab(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val palette = kitPalette()
    // clip runs before background and clickable, so both the fill and the press ripple stay inside
    // the 9dp rounded corners.
    Box(
        modifier = modifier
            .height(38.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) palette.surface else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(text = label, color = if (selected) palette.accentText else palette.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * Passes text first and search second to kitStandardContains, so callers give the query first and
 * the text to search in second.
 */
private fun memberCatalogMatches(search: String, text: String): Boolean =
    kitStandardContains(text, search)

/**
 * Keeps the active memberships of one group. When the group name matches the search, every
 * membership of that group passes whatever the member is called. Otherwise only memberships whose
 * member name matches are kept. A membership whose member is not among the active members falls
 * back to an empty name for both the match and the sort. Results are ordered by member name
 * through kitStandardSort. Each comparison scans activeMembers again for both sides.
 */
private fun membershipsFor(store: LedgerStore, search: String, group: LedgerGroup): List<LedgerMembership> =
    store.document.activeMemberships.filter { membership ->
        if (membership.groupID != group.id) return@filter false
        val member = store.document.activeMembers.firstOrNull { it.id == membership.memberID }
        memberCatalogMatches(search, group.name) || memberCatalogMatches(search, member?.name.orEmpty())
    }.sortedWith { a, b ->
        val memberA = store.document.activeMembers.firstOrNull { it.id == a.memberID }
        val memberB = store.document.activeMembers.firstOrNull { it.id == b.memberID }
        kitStandardSort(memberA?.name.orEmpty(), memberB?.name.orEmpty())
    }

private fun selectGroup(onSheet: (CatalogSheet) -> Unit, group: LedgerGroup) {
    onSheet(CatalogSheet.Group(group))
}

private fun selectMembership(onSheet: (CatalogSheet) -> Unit, membership: LedgerMembership) {
    onSheet(CatalogSheet.Member(membership))
}

/**
 * Lists every product in store.document.products whose display name matches the search, as rows
 * that open the product for editing, followed by a button that opens an empty product sheet.
 * Unlike the event catalog it shows no empty-state message.
 */
@Composable
private fun ProductCatalog(store: LedgerStore, search: String, onSheet: (CatalogSheet) -> Unit) {
    val palette = kitPalette()

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The same productDisplayName result is both searched and shown as the row label, so a
        // match always corresponds to visible text.
        store.document.products.filter { kitStandardContains(LedgerPresentation.productDisplayName(it), search) }.forEach { product ->
            Row(
                modifier = Modifier.fillMaxWidth().background(palette.surface, RoundedCornerShape(16.dp))
                    .clickable { onSheet(CatalogSheet.Product(product)) }.padding(18.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Collections, null, Modifier.size(18.dp), tint = palette.accentText)
                Spacer(Modifier.width(10.dp))
                Text(LedgerPresentation.productDisplayName(product), color = palette.ink, fontSize = 15.sp)
                Spacer(Modifier.weight(1f))
                Icon(Icons.Filled.Edit, null, Modifier.size(15.dp), tint = palette.muted)
            }
        }

        Button(
            onClick = { onSheet(CatalogSheet.Product(null)) },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = palette.accentFill, contentColor = palette.onAccent)
        ) {
            // The button content receives its RowScope, so the label helper can lay out items in
            // the button's row.
            LedgerCatalogScreenLabels.addProductButton(this)
        }
    }
}

// Lists the ledger events that match the search text, one tappable row per event, and a button
// that opens a new event sheet.
@Composable
private fun EventCatalog(store: LedgerStore, search: String, onSheet: (CatalogSheet) -> Unit) {
    val palette = kitPalette()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // This tests the unfiltered list, so the empty message appears only when there are no
        // events at all. A search with no hits leaves the list blank with just the button.
        if (store.document.events.isEmpty()) EmptyCatalogState("ledger.catalog.emptyEvents", Icons.Default.ConfirmationNumber)
        // The searched text joins name, city and venue with spaces, and missing parts become empty
        // strings. For example name "Expo", city "Lyon" and venue null give "Expo Lyon ". The date
        // is shown but never searched.
        store.document.events.filter { kitStandardContains(listOf(it.name, it.city.orEmpty(), it.venue.orEmpty()).joinToString(" "), search) }.forEach { event ->
            Row(
                modifier = Modifier.fillMaxWidth().background(palette.surface, RoundedCornerShape(16.dp)).clickable { eventItemClick(onSheet, event) }.padding(18.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.ConfirmationNumber, null, Modifier.size(18.dp), tint = palette.accentText)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(event.name, color = palette.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // listOfNotNull drops missing fields before joining. For example date null,
                    // city "Lyon" and venue "Hall A" give "Lyon · Hall A". If all three are null
                    // the string is empty and the second line is skipped.
                    val details = listOfNotNull(event.date, event.city, event.venue).joinToString(" · ")
                    if (details.isNotEmpty()) Text(details, color = palette.muted, fontSize = 12.sp)
                }
                Icon(Icons.Default.Edit, null, Modifier.size(15.dp), tint = palette.muted)
            }
        }
        // A null event asks the sheet for a new one, where tapping a row passes that event to edit
        // it.
        Button(onClick = { onSheet(CatalogSheet.Event(null)) }, modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = palette.accentFill, contentColor = palette.onAccent)) {
            Icon(Icons.Default.Add, null, Modifier.size(16.dp))
            Spacer(Modifier.size(8.dp))
            LedgerCatalogScreenLabels.addEventButton(this)
        }
    }
}

// Centered icon and localized message shown when a catalog has no entries.
@Composable
private fun EmptyCatalogState(
    key: String,
    icon: ImageVector,
) {
    val palette = kitPalette()
    // key is a localization key looked up through L10n.text, not display text.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, modifier = Modifier.size(32.dp), tint = palette.accentText)
        Text(L10n.text(key), color = palette.muted, fontSize = 14.sp)
    }
}

// Opens the sheet for the clicked event.
private fun eventItemClick(onOpen: (CatalogSheet) -> Unit, event: LedgerEvent) { onOpen(CatalogSheet.Event(event)) }

private fun setCatalogTab(state: MutableState<String>, value: String) { state.value = value }

private fun setCatalogSheet(state: MutableState<CatalogSheet>, sheet: CatalogSheet) { state.value = sheet }

// Member catalog: the member count, the group list with expandable member rows,
// and the button that adds a member.
@Composable
private fun MemberCatalog(store: LedgerStore, search: String, onSheet: (CatalogSheet) -> Unit) {
    val palette = kitPalette()
    // Expansion per group id; a missing key counts as collapsed. The map is remembered only while
    // MemberCatalog stays composed, so switching tabs and coming back collapses every group again.
    val expanded = remember { mutableStateMapOf<String, Boolean>() }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        val doc = store.document
        val memberships = doc.activeMemberships
        // Counts distinct member IDs over all active memberships and ignores the search. For
        // example memberships (A, g1), (A, g2) and (B, g1) give a count of 2.
        Text(L10n.format("ledger.catalog.memberCount", memberships.map { it.memberID }.toSet().size), color = palette.muted, fontSize = 14.sp)
        // The empty message depends only on there being no active groups, not on the search
        // result.
        if (doc.activeGroups.isEmpty()) EmptyCatalogState("ledger.catalog.emptyMembers", Icons.Filled.GroupAdd)
        // A group stays if its own name matches or at least one of its memberships matches through
        // membershipsFor. The list is then sorted by group name with a comparator remembered
        // across recompositions.
        val groups = doc.activeGroups
            .filter { memberCatalogMatches(search, it.name) || membershipsFor(store, search, it).isNotEmpty() }
            .sortedWith(remember { Comparator<LedgerGroup> { a, b -> kitStandardSort(a.name, b.name) } })
        groups.forEach { group ->
            val groupMemberships = membershipsFor(store, search, group)
            Column(Modifier.fillMaxWidth().background(palette.surface, RoundedCornerShape(16.dp)).padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A missing entry reads as false, so the first tap on a group expands it and
                    // the next tap collapses it.
                    Row(Modifier.weight(1f).clickable { expanded[group.id] = !(expanded[group.id] ?: false) }, verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(18.dp), tint = palette.muted)
                        Spacer(Modifier.width(6.dp))
                        Text(group.name, color = palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(8.dp))
                        // The badge counts the memberships left after the search filter, not every
                        // membership in the group.
                        Text("${groupMemberships.size}", Modifier.background(palette.accent.copy(alpha = 0.1f), RoundedCornerShape(6.dp)).padding(horizontal = 9.dp, vertical = 5.dp), color = palette.accentText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    // The edit button sits outside the toggle row, so tapping it opens the group
                    // sheet without changing expansion.
                    Box(Modifier.size(44.dp).background(palette.accent.copy(alpha = 0.1f), CircleShape).clickable { onSheet(CatalogSheet.Group(group)) }, contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Edit, L10n.text("ledger.group.edit"), Modifier.size(17.dp), tint = palette.accentText)
                    }
                }
                if (expanded[group.id] ?: false) {
                    Spacer(Modifier.height(12.dp))
                    // A group only reaches this point with no memberships if its name matched, and
                    // a matching name keeps all its memberships. So this message means the group
                    // has no active memberships at all.
                    if (groupMemberships.isEmpty()) Text(L10n.text("ledger.catalog.noGroupMembers"), color = palette.muted, fontSize = 14.sp)
                    groupMemberships.forEach { membership ->
                        val member = doc.activeMembers.firstOrNull { it.id == membership.memberID } ?: return@forEach
                        Row(Modifier.fillMaxWidth().clickable { onSheet(CatalogSheet.Member(membership)) }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            LedgerAvatar(member, membership.color, 46.dp)
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(member.name, color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                    if (member.isFavorited) {
                                        Spacer(Modifier.width(6.dp))
                                        Icon(Icons.Filled.Star, L10n.text("ledger.member.favorite"), Modifier.size(13.dp), tint = palette.accentText)
                                    }
                                }
                                // The shared label checks the unfiltered active memberships, so a
                                // member in two groups is marked in both even when the search
                                // hides one of them.
                                if (memberships.count { it.memberID == member.id } > 1) Text(L10n.text("ledger.member.shared"), color = palette.muted, fontSize = 12.sp)
                                // Only the first price is shown, formatted as minor units in the
                                // current locale. When fromCode returns null for the currency
                                // code, the price line is omitted.
                                membership.prices.firstOrNull()?.let { price -> LedgerCurrency.fromCode(price.currency)?.let { currency -> Text(currency.format(price.unitPriceMinor, L10n.currentLocale()), color = palette.muted, fontSize = 12.sp) } }
                            }
                            Icon(Icons.Filled.Edit, null, Modifier.size(15.dp), tint = palette.accentText)
                        }
                    }
                }
            }
        }
        // Opens an empty member sheet, the same as the dropdown's add-member item.
        Button(onClick = { onSheet(CatalogSheet.Member(null)) }, Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = palette.accentFill, contentColor = palette.onAccent)) {
            LedgerCatalogScreenLabels.addMemberButton(this)
        }
    }
}
