package com.gallanex.kit.ui.ledger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.LedgerMembership
import com.gallanex.kit.core.getActiveMemberships
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.theme.kitPalette

@Composable
private fun MembershipRow(
    store: LedgerStore,
    item: LedgerMembership,
    selected: String,
    onSelect: (String) -> Unit,
    onClose: () -> Unit,
) {
    val palette = kitPalette()
    // Lookups by id may find nothing; a missing member or group gives null, so the avatar gets
    // null and the name lines render as empty text.
    val member = store.document.members.firstOrNull { it.id == item.memberID }
    val group = store.document.groups.firstOrNull { it.id == item.groupID }
    // A membership whose id is not among the active memberships still gets a row, but is marked
    // with the deleted label below the group name.
    val active = store.document.getActiveMemberships().any { it.id == item.id }
    // Tapping reports the selection before closing, so onSelect runs even though the row is
    // dismissed right after.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onSelect(item.id); onClose() }.padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LedgerAvatar(member, item.color, size = 42.dp)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(member?.name.orEmpty(), color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The comparison with true also covers a null member, which shows no star.
                if (member?.isFavorited == true) {
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.Filled.Star, contentDescription = null, tint = palette.accentText, modifier = Modifier.size(13.dp))
                }
            }
            Text(group?.name.orEmpty(), color = palette.muted, fontSize = 12.sp)
            if (!active) {
                Text(
                    L10n.text("ledger.deleted"),
                    color = palette.muted,
                    fontSize = 12.sp,
                )
            }
        }
        // Only the row whose id equals the selected id shows the check mark.
        if (selected == item.id) {
            Icon(Icons.Filled.Check, contentDescription = null, tint = palette.accentText, modifier = Modifier.size(18.dp))
        }
    }
}
