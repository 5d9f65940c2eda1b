package com.gallanex.kit.ui.ledger

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.gallanex.kit.core.LedgerDocument
import com.gallanex.kit.core.LedgerError
import com.gallanex.kit.core.LedgerImporter
import com.gallanex.kit.core.LedgerRecordDeletion
import com.gallanex.kit.data.LedgerStore
import java.time.LocalDate

// Ledger management sheet helpers: the backup file and export callbacks, a check run on an import
// before it is merged, and small helpers that write values into the panels' state.

// Writes the pending export to the chosen document and clears it; a failure is shown as the backup error.
private fun writeBackup(context: Context, pendingExport: MutableState<String?>, backupError: MutableState<String?>, uri: Uri?) {
    val text = pendingExport.pendingExport
    if (uri != null && text != null) {
        try {
            // A null stream from the resolver writes nothing and sets no error.
            context.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray(Charsets.UTF_8)) }
        } catch (e: Exception) {
            // The message may be null, which leaves the error state null.
            backupError.backupError = e.message
        }
    }
    // Cleared on every path, including a cancelled picker (null uri) or a failed write, so a later
    // export never writes stale text.
    pendingExport.pendingExport = null
}

// Encodes the ledger and asks for a dated file to save it to.
private fun startExport(store: LedgerStore, launcher: ManagedActivityResultLauncher<String, Uri?>, pendingExport: MutableState<String?>, backupError: MutableState<String?>) {
    try {
        // Set before launching so the result callback finds the text; if encoding throws, no
        // picker opens.
        pendingExport.pendingExport = LedgerImporter.encode(store.document)
        launcher.launch("GallanexKit-ledger-" + LedgerPresentation.calendar.format(LocalDate.now()))
    } catch (e: Exception) {
        // If launch throws after encoding, the pending text stays set until the next write clears
        // it.
        backupError.backupError = LedgerPresentation.error(e)
    }
}

@Throws(LedgerError::class)
private fun checkPreview(store: LedgerStore, input: LedgerDocument) {
    // An import with all five collections empty is rejected.
    if (input.members.isEmpty() && input.groups.isEmpty() && input.products.isEmpty() && input.events.isEmpty() && input.records.isEmpty()) {
        throw LedgerError("ledger.error.emptyImport", "There is no catalog or record to import.", "$")
    }
    // Merging runs only so a conflict throws here; its result is discarded, and the check is
    // skipped when the demo can be replaced.
    if (!store.canReplaceDemo) store.document.merging(input)
}
/**
 * These properties read and write the state's value under a panel-specific name.
 */
private var MutableState<String>.recordText get() = value; set(value) { this.value = value }
private var MutableState<LocalDate>.recordDate get() = value; set(value) { this.value = value }
private var MutableState<LocalDate>.recordDeadline get() = value; set(value) { this.value = value }
private var MutableState<String>.recordQuantity get() = value; set(value) { this.value = value }
private var MutableState<String>.recordPrice get() = value; set(value) { this.value = value }
private var MutableState<String>.recordAmount get() = value; set(value) { this.value = value }
private var MutableState<String>.recordNote get() = value; set(value) { this.value = value }
private var MutableState<EventSelection>.eventSelection get() = value; set(value) { this.value = value }
private var MutableState<String>.eventName get() = value; set(value) { this.value = value }
private var MutableState<Set<String>>.allocations get() = value; set(value) { this.value = value }
private var MutableState<LedgerRecordDeletion>.deletionTarget get() = value; set(value) { this.value = value }
private var MutableState<String>.memberName get() = value; set(value) { this.value = value }
private var MutableState<Set<String>>.memberGroups get() = value; set(value) { this.value = value }
private var MutableState<Set<String>>.memberEvents get() = value; set(value) { this.value = value }
private var MutableState<String>.productName get() = value; set(value) { this.value = value }
private var MutableState<String>.importText get() = value; set(value) { this.value = value }
private var MutableState<LedgerDocument?>.importPreview get() = value; set(value) { this.value = value }
private var MutableState<String>.importError get() = value; set(value) { this.value = value }
private var MutableState<String>.importSuccess get() = value; set(value) { this.value = value }
private var MutableState<String?>.backupError get() = value; set(value) { this.value = value }
private var MutableState<String?>.pendingExport get() = value; set(value) { this.value = value }
