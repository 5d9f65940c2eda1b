package com.gallanex.kit.ui.diary

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.gallanex.kit.core.DiaryDocument
import com.gallanex.kit.core.DiaryError
import com.gallanex.kit.core.DiaryImporter
import com.gallanex.kit.data.DiaryStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.ledger.LedgerPresentation
import java.time.LocalDate

private fun importTextOf(state: MutableState<String>): String = state.value


private fun previewOf(state: MutableState<DiaryDocument?>): DiaryDocument? = state.value


private fun errorOf(state: MutableState<String?>): String? = state.value


private fun exportTextOf(state: MutableState<String?>): String? = state.value


private fun saveExportTo(context: Context, exportState: MutableState<String?>, errorState: MutableState<String?>, uri: Uri?) {
    exportTextOf(exportState)?.let { exportText ->
        uri?.let { resolvedUri ->
            try {
                // A null stream writes nothing and sets no error. Kotlin's toByteArray encodes as
                // UTF-8.
                context.contentResolver.openOutputStream(resolvedUri)?.use { it.write(exportText.toByteArray()) }
            } catch (value: Exception) {
                setBackupError(errorState, value.message)
            }
        }
    }
    // Cleared on every path, including a cancelled picker (null uri) or a failed write, so each
    // export text is written at most once.
    setBackupExport(exportState, null)
}


private fun exportBackup(
    store: DiaryStore,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    exportState: MutableState<String?>,
    errorState: MutableState<String?>
) {
    try {
        val text = store.exportJSON()
        // Stored before the picker opens because the picker's result handler reads it back through
        // saveExportTo. If exportJSON throws, the picker is never launched.
        setBackupExport(exportState, text)
        launcher.launch("GallanexKit-diary-${LedgerPresentation.calendar.format(LocalDate.now())}")
    } catch (value: Exception) {
        setBackupError(errorState, diaryErrorText(value))
    }
}


private fun previewImport(store: DiaryStore, importState: MutableState<String>, previewState: MutableState<DiaryDocument?>, errorState: MutableState<String?>) {
    try {
        val imported = DiaryImporter.parse(importTextOf(importState))
        checkDiaryPreview(store, imported)
        setBackupDocument(previewState, imported)
        setBackupError(errorState, null)
    } catch (value: Exception) {
        // Cleared on failure so a preview from an earlier valid input cannot be confirmed with
        // this invalid text.
        setBackupDocument(previewState, null)
        setBackupError(errorState, diaryErrorText(value))
    }
}


private fun checkDiaryPreview(store: DiaryStore, document: DiaryDocument) {
    if (document.entries.isEmpty()) {
        // The path "$" points at the whole document rather than at one field.
        throw DiaryError("diary.backup.empty", "This backup contains no entries", "$")
    }
    // The merged result is discarded. This is a dry run: any exception it throws rejects the
    // import before a preview is shown.
    store.document.merging(document)
}


private fun diaryErrorText(value: Exception): String {
    // Localized text from the key, then the path on its own line; otherwise the message, falling
    // back to toString when the message is null.
    return when (value) {
        is DiaryError -> L10n.text(value.key) + "\n" + value.path
        else -> value.message ?: value.toString()
    }
}


private fun setPublishText(state: MutableState<String>, value: String) { state.value = value }


private fun setPublishPair(state: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { state.value = value }


private fun setPublishMessage(state: MutableState<String?>, value: String?) { state.value = value }


private fun setEntryText(state: MutableState<String>, value: String) { state.value = value }


private fun setEntryFilter(state: MutableState<String?>, value: String?) { state.value = value }


private fun setEntryStartDate(state: MutableState<LocalDate>, value: LocalDate) { state.value = value }


private fun setEntryEndDate(state: MutableState<LocalDate>, value: LocalDate) { state.value = value }


private fun setEntryTags(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }


private fun setEntrySelection(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }


private fun setEntryNote(state: MutableState<String>, value: String) { state.value = value }


private fun setBackupText(state: MutableState<String>, value: String) { state.value = value }


private fun setBackupDocument(state: MutableState<DiaryDocument?>, value: DiaryDocument?) { state.value = value }


private fun setBackupError(state: MutableState<String?>, value: String?) { state.value = value }


private fun setBackupExport(state: MutableState<String?>, value: String?) { state.value = value }
