package com.gallanex.kit.ui.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.theme.KitPalette

@Composable
internal fun LedgerCatalogManagementSheet(
    controller: LedgerController,
    palette: KitPalette,
    onDone: () -> Unit,
) {
    var selectedTab by rememberSaveable { mutableIntStateOf(0) } // 0 群成员 / 1 成员分组
    // Plain remember means the selection and a pending confirm are lost on recreation, while the
    // tab, search and error text survive via rememberSaveable.
    val selectedIds = remember { mutableStateOf(setOf<String>()) }
    var searchText by rememberSaveable { mutableStateOf("") }
    // Holds a copy of the selection taken when delete is tapped, so the dialog acts on that set
    // even if the selection changes later. Null means no dialog is shown.
    val confirmDeleteIds = remember { mutableStateOf<Set<String>?>(null) }
    var errorMessage by rememberSaveable { mutableStateOf<String?>(null) }

    val members = controller.members
    val groups = controller.groups
    // Trimmed and lowercased, so a query of only spaces matches everything.
    val normalizedQuery = searchText.trim().lowercase()
    val filteredMembers = remember(members, normalizedQuery) {
        members.filter { member ->
            if (normalizedQuery.isEmpty()) true
            else "${member.name} ${member.group} ${member.note}".lowercase().contains(normalizedQuery)
        }
    }
    val filteredGroups = remember(groups, normalizedQuery) {
        groups.filter { group ->
            if (normalizedQuery.isEmpty()) true
            else "${group.name} ${group.note}".lowercase().contains(normalizedQuery)
        }
    }
    val filteredIdsForTab = if (selectedTab == 0) filteredMembers.map { it.id }.toSet()
    else filteredGroups.map { it.id }.toSet()
    // This string decides both the count shown and which argument of deleteSelection gets the
    // pending ids. The other argument is always empty.
    val selectedKind = if (selectedTab == 0) "member" else "group"

    fun clearSelection() { selectedIds.value = emptySet() }
    // Changing the search clears the selection, so rows hidden by the new filter can't stay
    // selected and be deleted unseen.
    fun setSearch(value: String) { searchText = value; clearSelection() }
    // Member ids and group ids share one selection set, so switching tabs clears it. Otherwise ids
    // picked on one tab would be sent as the other kind.
    fun selectTab(index: Int) { if (index != selectedTab) { selectedTab = index; clearSelection() } }
    fun toggle(id: String) {
        val current = selectedIds.value
        selectedIds.value = if (id in current) current - id else current + id
    }
    // Replaces the selection with the visible ids rather than adding to it.
    fun selectAllFiltered() { selectedIds.value = filteredIdsForTab }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // 群成员 / 成员分组 切换
            Row(
                modifier = Modifier.fillMaxWidth().background(palette.surfaceMuted, RoundedCornerShape(11.dp)).padding(3.dp),
            ) {
                listOf(L10n.text("ledger.catalog.members"), L10n.text("ledger.group")).forEachIndexed { index, title ->
                    val active = selectedTab == index
                    Box(Modifier.weight(1f).height(36.dp)
                        .background(if (active) palette.surface else Color.Transparent, RoundedCornerShape(9.dp))
                        .clickable { selectTab(index) }, contentAlignment = Alignment.Center) {
                        Text(title, color = if (active) palette.accentText else palette.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            TextField(
                value = searchText, onValueChange = ::setSearch,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = palette.ink, fontSize = 14.sp),
                placeholder = { Text(L10n.text("management.catalog.search"), color = palette.muted, fontSize = 13.sp) },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = palette.surface, unfocusedContainerColor = palette.surface,
                    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            Text(L10n.text("management.catalog.hint"), color = palette.muted, fontSize = 11.sp)

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled and dimmed when the current tab's filter shows nothing.
                Text(L10n.text("management.selectFiltered"), color = if (filteredIdsForTab.isEmpty()) palette.muted.copy(alpha = 0.5f) else palette.accentText,
                    fontSize = 13.sp, modifier = Modifier.clickable(enabled = filteredIdsForTab.isNotEmpty()) { selectAllFiltered() })
                Spacer(Modifier.weight(1f))
                Text(L10n.text("management.clearSelection"), color = if (selectedIds.value.isEmpty()) palette.muted.copy(alpha = 0.5f) else palette.accentText,
                    fontSize = 13.sp, modifier = Modifier.clickable(enabled = selectedIds.value.isNotEmpty()) { clearSelection() })
            }
            Text(L10n.format("management.selectedCount", selectedIds.value.size), color = palette.muted, fontSize = 12.sp)

            // Empty state follows the active tab's filtered list, not the whole catalogue.
            if (filteredIdsForTab.isEmpty()) {
                Text(L10n.text("management.catalog.empty"), color = palette.muted, fontSize = 14.sp)
            } else if (selectedTab == 0) {
                filteredMembers.forEach { member ->
                    SelectionRow(member.id, member.name, member.id in selectedIds.value) { toggle(member.id) }
                }
            } else {
                filteredGroups.forEach { group ->
                    SelectionRow(group.id, group.name, group.id in selectedIds.value) { toggle(group.id) }
                }
            }

            Text(L10n.text("management.deleteSelected"), color = if (selectedIds.value.isEmpty()) palette.muted.copy(alpha = 0.5f) else palette.warningText,
                fontSize = 15.sp, modifier = Modifier.clickable(enabled = selectedIds.value.isNotEmpty()) {
                    confirmDeleteIds.value = selectedIds.value
                }.padding(vertical = 10.dp))
            errorMessage?.let { Text(it, color = palette.warningText, fontSize = 12.sp) }
            Spacer(Modifier.height(24.dp))
        }
    }

    val pendingIds = confirmDeleteIds.value
    if (pendingIds != null) {
        // Counts only ids still present in the current list. If the pending set is {a, b, c} and c
        // is already gone, the dialog says 2.
        val count = if (selectedKind == "member") {
            members.count { it.id in pendingIds }
        } else {
            groups.count { it.id in pendingIds }
        }
        // The dialog closes on confirm either way. On an alert the selection is kept and the
        // message is shown. On success the error is cleared along with the selection.
        ConfirmDialog(
            title = "确认删除？",
            message = if (selectedKind == "member") "将删除 $count 位群成员账本及其通话记录，不能撤销。" else "将删除 $count 个成员分组，成员会保留并取消分组。",
            confirmText = "确认删除",
            destructive = true,
            onDismiss = { confirmDeleteIds.value = null },
            onConfirm = {
                val alert = controller.deleteSelection(if (selectedKind == "member") pendingIds else emptySet(), if (selectedKind == "group") pendingIds else emptySet())
                confirmDeleteIds.value = null
                if (alert != null) errorMessage = alert else { errorMessage = null; clearSelection() }
            },
        )
    }
}

@Composable
private fun SelectionRow(id: String, name: String, selected: Boolean, onClick: () -> Unit) {
    val palette = LocalKitPalette.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the 18dp circle toggles selection; tapping the name does nothing.
        Box(
            Modifier.size(18.dp)
                .background(if (selected) palette.accent else Color.Transparent, androidx.compose.foundation.shape.CircleShape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) Text("√", color = palette.actionText, fontSize = 12.sp)
        }
        Spacer(Modifier.width(12.dp))
        Text(name, color = palette.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
    }
}
