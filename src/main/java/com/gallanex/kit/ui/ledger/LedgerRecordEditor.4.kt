package com.gallanex.kit.ui.ledger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.LedgerRecord
import com.gallanex.kit.core.getFavoriteMemberships
import com.gallanex.kit.core.recordMembershipChoices
import com.gallanex.kit.core.recordMembershipGroups
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.theme.KitPalette

// Sheet listing the favourite memberships first, then the memberships of each group.
@Composable
fun LedgerMembershipSelection(
    store: LedgerStore,
    record: LedgerRecord,
    palette: KitPalette,
    selectedID: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    KitSheet("ledger-membership", L10n.text("ledger.members.sheet.title"), onDismiss = onDismiss) {
        // The column scrolls, so long membership lists stay reachable inside the sheet.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val favorites = getFavoriteMemberships(store.document)
            // The favourites header and star appear only when at least one favourite exists, so an
            // empty list leaves no stray heading.
            if (favorites.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(14.dp), tint = palette.accentText)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = L10n.text("ledger.members.favorites"),
                        color = palette.muted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Nothing here removes these memberships from the group lists below, so a
                // favourite also shows again under its own group.
                favorites.forEach { membership ->
                    MembershipRow(store, membership, selectedID, onSelect, onDismiss)
                }
            }

            recordMembershipGroups(store.document, record).forEach { group ->
                Text(
                    text = group.name,
                    color = palette.muted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
                )
                // The choice list is fetched again for every group and filtered by group ID, so
                // the work grows with groups times choices. A group with no matching choice still
                // gets its header above.
                recordMembershipChoices(store.document, record).filter { it.groupID == group.id }.forEach { membership ->
                    MembershipRow(store, membership, selectedID, onSelect, onDismiss)
                }
            }
            // This adds blank space after the last row, clear of the sheet's bottom edge.
            Spacer(Modifier.height(28.dp))
        }
    }
}
