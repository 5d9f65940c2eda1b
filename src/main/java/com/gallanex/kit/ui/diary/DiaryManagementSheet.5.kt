package com.gallanex.kit.ui.diary

import androidx.compose.runtime.MutableState
import com.gallanex.kit.core.DiaryEntry
import com.gallanex.kit.data.DiaryStore
import java.time.LocalDate

private fun readQuery(state: MutableState<String>): String = state.value

private fun readFilter(state: MutableState<String>): String = state.value

private fun isDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStartDate(state: MutableState<LocalDate>): LocalDate = state.value

private fun readEndDate(state: MutableState<LocalDate>): LocalDate = state.value

private fun isConfirmVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedIds(state: MutableState<Set<String>>): Set<String> = state.value

private fun readMatchingIds(state: MutableState<Set<String>>): Set<String> = state.value

private fun isSelectAllChecked(state: MutableState<Boolean>): Boolean = state.value

private fun setSelectAllChecked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readErrorText(state: MutableState<String?>): String? = state.value

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun toggleEntrySelection(
    wasSelected: Boolean,
    entry: DiaryEntry,
    state: MutableState<Set<String>>
) {
    // The caller's wasSelected decides the direction. Adding an id already present or removing one
    // absent leaves the set unchanged.
    setSelectedIds(
        state,
        if (wasSelected) readSelectedIds(state) - entry.id
        else readSelectedIds(state) + entry.id
    )
}

// Keeps only the selected ids that still exist in the store; asks for confirmation if any remain.
private fun selectAllEntries(
    store: DiaryStore,
    selectedIds: MutableState<Set<String>>,
    matchingIds: MutableState<Set<String>>,
    selectAllChecked: MutableState<Boolean>
) {
    val selected = readSelectedIds(selectedIds)
    val ids = store.document.entries.map { it.id }.toSet()
    // Ids deleted from the store since they were selected are dropped. For example, selected {a,
    // b, c} against stored {a, c, d} gives {a, c}.
    setMatchingIds(matchingIds, selected.intersect(ids))
    // If nothing matches, the checkbox keeps its previous value rather than being cleared.
    if (readMatchingIds(matchingIds).isNotEmpty()) setSelectAllChecked(selectAllChecked, true)
}

private fun deleteSelectedEntries(
    store: DiaryStore,
    matchingIds: MutableState<Set<String>>,
    selectedIds: MutableState<Set<String>>,
    errorText: MutableState<String?>,
    confirmVisible: MutableState<Boolean>
) {
    val deleted = store.deleteEntries(readMatchingIds(matchingIds))
    // This must run before matchingIds is emptied below, since it subtracts the matched set from
    // the selection.
    if (deleted) setSelectedIds(selectedIds, readSelectedIds(selectedIds) - readMatchingIds(matchingIds))
    else {
        setErrorText(errorText, store.storageError)
        // The store's error is cleared once copied, so the message now lives only in errorText.
        store.storageError = null
    }
    // Cleared whether or not deletion succeeded, so a retry has to rebuild the match set.
    setMatchingIds(matchingIds, emptySet())
    setSelectAllChecked(confirmVisible, false)
}
