package com.gallanex.kit.ui.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallanex.kit.core.LedgerCurrency
import com.gallanex.kit.core.LedgerGroup
import com.gallanex.kit.core.activeGroups
import com.gallanex.kit.core.activeMembers
import com.gallanex.kit.core.activeMemberships
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.kitStandardSort
import com.gallanex.kit.ui.theme.kitPalette

// Member catalog: the member count, the group list with expandable member rows,
// and the button that adds a member.
@Composable
private fun MemberCatalog(store: LedgerStore, search: String, onSheet: (CatalogSheet) -> Unit) {
    val p = kitPalette()
    // Keyed by group ID. A missing entry means collapsed, so every group starts closed. This state
    // survives recomposition only.
    val expanded = remember { mutableStateMapOf<String, Boolean>() }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        val doc = store.document
        val memberships = doc.activeMemberships
        // Counts distinct member IDs, not memberships, because one member can belong to several
        // groups. For example, three memberships held by two members show 2.
        Text(L10n.format("ledger.catalog.memberCount", memberships.map { it.memberID }.toSet().size), color = p.muted, fontSize = 14.sp)
        // The list and the add button still render below the empty state.
        if (doc.activeGroups.isEmpty()) EmptyCatalogState("ledger.catalog.emptyMembers", Icons.Filled.GroupAdd)
        // A group stays listed if its own name matches or any of its memberships match. The
        // comparator is remembered so it is not rebuilt on each recomposition.
        val groups = doc.activeGroups
            .filter { memberCatalogMatches(search, it.name) || memberCatalogMembershipsFor(store, search, it).isNotEmpty() }
            .sortedWith(remember { Comparator<LedgerGroup> { a, b -> kitStandardSort(a.name, b.name) } })
        groups.forEach { group ->
            val groupMemberships = memberCatalogMembershipsFor(store, search, group)
            Column(Modifier.fillMaxWidth().background(p.surface, RoundedCornerShape(16.dp)).padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.weight(1f).clickable { expanded[group.id] = !(expanded[group.id] ?: false) }, verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(18.dp), tint = p.muted)
                        Spacer(Modifier.width(6.dp))
                        Text(group.name, color = p.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(8.dp))
                        // The badge counts the memberships returned for the current search, not
                        // every membership in the group.
                        Text("${groupMemberships.size}", Modifier.background(p.accent.copy(alpha = 0.1f), RoundedCornerShape(6.dp)).padding(horizontal = 9.dp, vertical = 5.dp), color = p.accentText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    // This is a separate tap target from the expand row, so editing a group never
                    // toggles it.
                    Box(Modifier.size(44.dp).background(p.accent.copy(alpha = 0.1f), CircleShape).clickable { onSheet(CatalogSheet.Group(group)) }, contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Edit, L10n.text("ledger.group.edit"), Modifier.size(17.dp), tint = p.accentText)
                    }
                }
                if (expanded[group.id] ?: false) {
                    Spacer(Modifier.height(12.dp))
                    if (groupMemberships.isEmpty()) Text(L10n.text("ledger.catalog.noGroupMembers"), color = p.muted, fontSize = 14.sp)
                    groupMemberships.forEach { membership ->
                        val member = doc.activeMembers.firstOrNull { it.id == membership.memberID } ?: return@forEach
                        Row(Modifier.fillMaxWidth().clickable { onSheet(CatalogSheet.Member(membership)) }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            LedgerAvatar(member, membership.color, 46.dp)
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(member.name, color = p.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                    if (member.isFavorited()) {
                                        Spacer(Modifier.width(6.dp))
                                        Icon(Icons.Filled.Star, L10n.text("ledger.member.favorite"), Modifier.size(13.dp), tint = p.accentText)
                                    }
                                }
                                // Checks against all active memberships, not the search-filtered
                                // ones, so a member in two groups is marked shared even when only
                                // one group matches.
                                if (memberships.count { it.memberID == member.id } > 1) Text(L10n.text("ledger.member.shared"), color = p.muted, fontSize = 12.sp)
                                // Shows only the first price. Nothing appears when there are no
                                // prices or when fromCode does not recognize the currency code.
                                membership.prices.firstOrNull()?.let { price -> LedgerCurrency.fromCode(price.currency)?.let { currency -> Text(currency.format(price.unitPriceMinor, L10n.currentLocale()), color = p.muted, fontSize = 12.sp) } }
                            }
                            Icon(Icons.Filled.Edit, null, Modifier.size(15.dp), tint = p.accentText)
                        }
                    }
                }
            }
        }
        // Passing null asks the sheet for a new member, while tapping a row passes an existing
        // membership.
        Button(onClick = { onSheet(CatalogSheet.Member(null)) }, Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = p.accentFill, contentColor = p.onAccent)) {
        }
    }
}
