package com.gallanex.kit.ui.ledger

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.gallanex.kit.core.LedgerGroup
import com.gallanex.kit.core.LedgerMember
import com.gallanex.kit.core.activeGroups
import com.gallanex.kit.core.activeMembers
import com.gallanex.kit.core.activeMemberships
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.KitAlert
import com.gallanex.kit.ui.common.KitSheet
import com.gallanex.kit.ui.common.kitStandardContains
import com.gallanex.kit.ui.common.kitStandardSort
import com.gallanex.kit.ui.theme.kitPalette

@Composable
private fun LedgerCatalogManagementSheet(
    store: LedgerStore,
    onClose: () -> Unit
) {
    val palette = kitPalette()
    // 0 shows members and any other value shows groups. The id set, the impact message and which
    // delete runs all follow this value.
    var mode by remember { mutableStateOf(0) }
    var query by remember { mutableStateOf("") }
    var selectedKeys by remember { mutableStateOf(emptySet<String>()) }
    var pendingDeletes by remember { mutableStateOf(emptySet<String>()) }
    var deleteDialogOpen by remember { mutableStateOf(false) }
    var pendingItem by remember { mutableStateOf<String?>(null) }

    fun matches(text: String) = text.kitStandardContains(query.trim())

    // The group match checks every membership and every active group for each member, so the cost
    // grows with members × memberships × groups.
    val members = store.document.activeMembers
    // A member also matches when one of its groups matches the query.
    val filteredMembers = members.filter { member ->
        matches(member.name) ||
            store.document.activeMemberships.any { membership ->
                membership.memberID == member.id &&
                    store.document.activeGroups.any { group ->
                        group.id == membership.groupID && matches(group.name)
                    }
            }
    }.sortedWith(
        remember {
            // Equal names fall back to id order, so members named "Aki" with ids "m2" and "m1"
            // always list as m1, m2.
            Comparator<LedgerMember> { left, right ->
                if (left.name == right.name) {
                    left.id.compareTo(right.id)
                } else {
                    left.name.kitStandardSort(right.name)
                }
            }
        }
    )

    val groups = store.document.activeGroups
    val filteredGroups = groups.filter { matches(it.name) }
    val sortedGroups = filteredGroups.sortedWith(
        remember {
            Comparator<LedgerGroup> { left, right ->
                if (left.name == right.name) {
                    left.id.compareTo(right.id)
                } else {
                    left.name.kitStandardSort(right.name)
                }
            }
        }
    )

    // Holds the ids of only the rows visible in the current mode after filtering.
    val ids = if (mode == 0) filteredMembers.map { it.id }.toSet()
    else sortedGroups.map { it.id }.toSet()

    KitSheet(title = L10n.text("management.catalog"), onClose = onClose) {
        LedgerCatalogManagementSheetContent(
            palette = palette,
            ids = ids,
            sortedMembers = filteredMembers,
            sortedGroups = sortedGroups,
            mode = mode,
            selectedKeys = selectedKeys,
            pendingDeletes = pendingDeletes,
            query = query,
            deleteDialogOpen = deleteDialogOpen,
            pendingItem = pendingItem,
            scope = this
        )
    }

    if (deleteDialogOpen) {
        KitAlert(
            title = L10n.text("management.catalog.deleteTitle"),
            message = L10n.format(
                if (mode == 0) "management.catalog.memberImpact" else "management.catalog.groupImpact",
                pendingDeletes.size
            ),
            confirmLabel = L10n.text("management.deleteSelected"),
            onConfirm = remember(store) { {
                // Reads mode and pendingDeletes when confirmed, so the deletes match the tab shown
                // in the dialog.
                if (mode == 0) {
                    pendingDeletes.forEach { store.deleteMember(it) }
                } else {
                    pendingDeletes.forEach { store.deleteGroup(it) }
                }
                // Clearing selection after deleting stops deleted ids from staying selected.
                pendingDeletes = emptySet()
                selectedKeys = emptySet()
                pendingItem = null
                deleteDialogOpen = false
            } },
            onDismiss = remember { {
                // Dismissing drops only the pending deletes and keeps the selection and
                // pendingItem.
                pendingDeletes = emptySet()
                deleteDialogOpen = false
            } },
            isDestructive = true
        )
    }
}
