package com.gallanex.kit.ui.ledger

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import com.gallanex.kit.core.LedgerDocument
import com.gallanex.kit.core.LedgerImporter
import com.gallanex.kit.data.LedgerStore

// Small state readers and setters, a clipboard copy of the ledger template,
// and a parse step for imported text.
// Members used here but declared elsewhere in this file:
//   private fun checkPreview(store: LedgerStore, input: LedgerDocument)
//   private fun setPreviewDocument(state: MutableState<LedgerDocument?>, document: LedgerDocument?)
//   private fun setImportError(state: MutableState<String?>, s: String?)

private fun getImportText(state: MutableState<String>): String = state.value

private fun getPreviewDocument(state: MutableState<LedgerDocument?>): LedgerDocument? = state.value

private fun getImportError(state: MutableState<String?>): String? = state.value

private fun getSourceText(state: MutableState<String>): String = state.value

private fun isTemplateCopied(state: MutableState<Boolean>): Boolean = state.value

private fun setTemplateCopied(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Copies the bundled template to the clipboard; if the asset can't be read, empty text is copied.
private fun copyTemplateToClipboard(scope: RowScope, context: Context, templateCopied: MutableState<Boolean>) {
    // Any exception opening or reading the asset yields null, then empty text.
    val templateText = runCatching { context.assets.open("ledger-template.json").bufferedReader().use { it.readText() } }.getOrNull().orEmpty()
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("ledger-template.json", templateText))
    // Set even when the asset read failed and empty text was copied.
    setTemplateCopied(templateCopied, true)
}

// Parses the pasted text and shows either a preview of the document or the error.
private fun parseImportText(
    store: LedgerStore,
    importText: MutableState<String>,
    previewDocument: MutableState<LedgerDocument?>,
    importError: MutableState<String?>,
) {
    try {
        val parsed = LedgerImporter.parse(getImportText(importText))
        // Runs before the preview is set, so a document failing this check is never previewed; its
        // exception is handled like a parse error.
        checkPreview(store, parsed)
        setPreviewDocument(previewDocument, parsed)
        // A success removes the error left by a previous failed attempt.
        setImportError(importError, null)
    } catch (t: Exception) {
        // Clears any earlier preview so a failed import never leaves a stale document shown.
        setPreviewDocument(previewDocument, null)
        setImportError(importError, LedgerPresentation.error(t))
    }
}
