package com.gallanex.kit.ui.ledger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.LedgerGroup
import com.gallanex.kit.core.LedgerMember
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.ui.theme.kitPalette

// Switching modes drops both the current selection and any pending delete targets.
private fun resetSelection(
    newMode: Int,
    mode: MutableState<Int>,
    selectedIds: MutableState<Set<String>>,
    deleteTargets: MutableState<Set<String>>,
) {
    mode.value = newMode
    selectedIds.value = emptySet()
    deleteTargets.value = emptySet()
}

private fun replaceSelectedIds(
    set: Set<String>,
    selectedIds: MutableState<Set<String>>,
) {
    // This replaces the whole selection; earlier ids are not kept.
    selectedIds.value = set
}

private fun toggleMember(
    member: LedgerMember,
    selectedIds: MutableState<Set<String>>,
) {
    val currentIds = selectedIds.value
    // A new set is assigned rather than changed in place, so the MutableState sees a new value.
    selectedIds.value =
        if (member.id in currentIds) {
            currentIds - member.id
        } else {
            currentIds + member.id
        }
}

/**
 * Groups use the same selectedIds set as members, so ids of both kinds share one set until
 * resetSelection clears it.
 */
private fun toggleGroup(
    group: LedgerGroup,
    selectedIds: MutableState<Set<String>>,
) {
    val currentIds = selectedIds.value
    selectedIds.value =
        if (group.id in currentIds) {
            currentIds - group.id
        } else {
            currentIds + group.id
        }
}

// Only selected ids that are still visible become delete targets; the confirmation shows if any remain.
private fun updateDeleteTargets(
    set: Set<String>,
    selectedIds: MutableState<Set<String>>,
    deleteTargets: MutableState<Set<String>>,
    confirmShown: MutableState<Boolean>,
) {
    // Selected ids that are no longer in the visible set are dropped; for example, selected {a, b}
    // and visible {b, c} give targets {b}.
    deleteTargets.value = selectedIds.value.intersect(set)
    confirmShown.value = deleteTargets.value.isNotEmpty()
}

// Mode 0 deletes members, any other mode deletes groups; on failure the store's error is surfaced and cleared.
private fun confirmDelete(
    store: LedgerStore,
    deleteTargets: MutableState<Set<String>>,
    mode: MutableState<Int>,
    selectedIds: MutableState<Set<String>>,
    storageError: MutableState<String?>,
    confirmShown: MutableState<Boolean>,
) {
    val ids = deleteTargets.value
    val ok = if (mode.value == 0) store.deleteMembers(ids) else store.deleteGroups(ids)
    if (ok) {
        // Only the deleted ids leave the selection; other selected ids stay selected.
        selectedIds.value = selectedIds.value - ids
    } else {
        // The store's error is copied into UI state and then cleared on the store, so a later read
        // there sees null until something sets it again.
        storageError.value = store.storageError
        store.storageError = null
    }
    // Targets and the dialog are reset on both success and failure, so the confirmation always
    // closes.
    deleteTargets.value = emptySet()
    confirmShown.value = false
}

@Composable
private fun SelectionRow(
    id: String,
    title: String,
    selected: Boolean,
    onToggle: () -> Unit,
) {
    val palette = kitPalette()
    val selectedTint = palette.accentText
    val unselectedTint = palette.muted
    val titleColor = palette.ink

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector =
                if (selected) {
                    Icons.Filled.CheckCircle
                } else {
                    Icons.Filled.RadioButtonUnchecked
                },
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (selected) selectedTint else unselectedTint,
        )
        Text(title, color = titleColor, fontSize = 15.sp)
        Spacer(Modifier.weight(1f, fill = true))
    }
}
