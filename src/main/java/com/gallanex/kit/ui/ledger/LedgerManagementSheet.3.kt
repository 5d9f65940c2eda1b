package com.gallanex.kit.ui.ledger

import androidx.compose.runtime.MutableState
import com.gallanex.kit.core.LedgerRecord
import com.gallanex.kit.core.LedgerRecordDeletion
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.ui.common.kitStandardSort
import java.time.LocalDate

// The helpers here read and write sheet state, build the sorted option list, and prepare and apply
// record deletions.
private fun MutableState<String>.readText() = value

private fun MutableState<Boolean>.readFlag() = value

private fun MutableState<Boolean>.writeFlag(value: Boolean) {
    this.value = value
}

private fun MutableState<LocalDate?>.readDate() = value

private fun MutableState<EventSelection?>.readSelection() = value

private fun MutableState<Set<String>>.readIds() = value

private fun MutableState<LedgerRecordDeletion?>.readDeletion() = value

// Keeps the first pair for each id, ordered by its label and then by id.
private fun options(pairs: List<Pair<String, String>>): List<Pair<String, String>> {
    val seen = mutableSetOf<String>()
    // seen.add returns true only the first time an id is added, so later pairs with the same id
    // are dropped.
    return pairs.filter { seen.add(it.first) }.sortedWith { left, right ->
        if (left.second == right.second) left.first.compareTo(right.first)
        else kitStandardSort(left.second, right.second)
    }
}

private fun prepareDeletion(
    store: LedgerStore,
    selections: MutableState<Set<String>>,
    deleteWholeLedger: MutableState<Boolean>,
    pending: MutableState<LedgerRecordDeletion?>,
    all: Boolean
) {
    // With all set, every record id in the document is used and the current selection is ignored.
    val ids = if (all) store.document.records.map(LedgerRecord::id).toSet() else selections.readIds()
    LedgerRecordDeletion(store.document.records, ids).also {
        // This returns from prepareDeletion, so when no records match, neither the flag nor
        // pending changes.
        if (it.recordCount == 0) return
        deleteWholeLedger.writeFlag(all)
        pending.writeDeletion(it)
    }
}

private fun toggleRecordSelection(
    selectedOnly: Boolean,
    record: LedgerRecord,
    selections: MutableState<Set<String>>
) = selections.writeIds(if (selectedOnly) selections.readIds() - record.id else selections.readIds() + record.id)

private fun deleteSelectedRecords(
    store: LedgerStore,
    deletion: LedgerRecordDeletion,
    selections: MutableState<Set<String>>,
    pending: MutableState<LedgerRecordDeletion?>
) {
    // Ids leave the selection only when the store reports success, but pending is cleared either
    // way.
    if (store.deleteRecords(deletion.recordIDs)) selections.writeIds(selections.readIds() - deletion.recordIDs)
    pending.writeDeletion(null)
}
