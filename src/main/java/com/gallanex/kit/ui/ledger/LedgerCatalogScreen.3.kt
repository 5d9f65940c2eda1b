package com.gallanex.kit.ui.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.LedgerGroup
import com.gallanex.kit.core.LedgerMembership
import com.gallanex.kit.core.activeMembers
import com.gallanex.kit.core.activeMemberships
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.ui.common.kitStandardContains
import com.gallanex.kit.ui.common.kitStandardSort
import com.gallanex.kit.ui.theme.kitPalette

/**
 * The search is looked for inside the text, so the two arguments must not be swapped when calling
 * the shared helper.
 */
private fun memberCatalogMatches(search: String, text: String): Boolean =
    kitStandardContains(text, search)

/**
 * Only active memberships of this group are listed. Group ID and member ID are the only links to
 * the group and member.
 */
private fun membershipsFor(store: LedgerStore, search: String, group: LedgerGroup): List<LedgerMembership> =
    store.document.activeMemberships.filter { membership ->
        if (membership.groupID != group.id) return@filter false
        val member = store.document.activeMembers.firstOrNull { it.id == membership.memberID }
        // A member missing from the active list counts as an empty name, so such a membership is
        // kept only when the search hits the group name. A group-name hit keeps every membership
        // of that group.
        memberCatalogMatches(search, group.name) || memberCatalogMatches(search, member?.name.orEmpty())
    }.sortedWith { a, b ->
        val memberA = store.document.activeMembers.firstOrNull { it.id == a.memberID }
        val memberB = store.document.activeMembers.firstOrNull { it.id == b.memberID }
        // Memberships sort by member name, and unresolved members sort as an empty name. Each
        // comparison scans the active members again.
        kitStandardSort(memberA?.name.orEmpty(), memberB?.name.orEmpty())
    }

private fun selectGroup(onSheet: (CatalogSheet) -> Unit, group: LedgerGroup) {
    onSheet(CatalogSheet.Group(group))
}

private fun selectMembership(onSheet: (CatalogSheet) -> Unit, membership: LedgerMembership) {
    onSheet(CatalogSheet.Member(membership))
}

@Composable
private fun ProductCatalog(store: LedgerStore, search: String, onSheet: (CatalogSheet) -> Unit) {
    val palette = kitPalette()

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        store.document.products.filter { kitStandardContains(LedgerPresentation.productDisplayName(it), search) }.forEach { product ->
            Row(
                modifier = Modifier.fillMaxWidth().background(palette.surface, RoundedCornerShape(16.dp))
                    .clickable { onSheet(CatalogSheet.Product(product)) }.padding(18.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Collections, null, Modifier.size(18.dp), tint = palette.accentText)
                Spacer(Modifier.width(10.dp))
                Text(LedgerPresentation.productDisplayName(product), color = palette.ink, fontSize = 15.sp)
                // The weighted spacer takes up the free width, which puts the edit icon at the
                // row's trailing edge.
                Spacer(Modifier.weight(1f))
                Icon(Icons.Filled.Edit, null, Modifier.size(15.dp), tint = palette.muted)
            }
        }

        // Passing null opens the product sheet without an existing product.
        Button(
            onClick = { onSheet(CatalogSheet.Product(null)) },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = palette.accentFill, contentColor = palette.onAccent)
        ) {

        }
    }
}
