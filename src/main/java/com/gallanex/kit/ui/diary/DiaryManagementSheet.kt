package com.gallanex.kit.ui.diary

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.gallanex.kit.core.DiaryEntry
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.KitSheet
import com.gallanex.kit.ui.theme.kitPalette

import kotlin.Pair
import kotlin.text.Charsets

/**
 * 发布（导出）日记弹窗。
 */
@Composable
public fun DiaryPublishSheet(entry: DiaryEntry, onClose: () -> Unit) {
    val palette = kitPalette()
    val ctx = LocalContext.current
    val copiedHint = remember { mutableStateOf<String?>(null) }
    // Only first is written to the chosen document, encoded as UTF-8; it must be set before the
    // launcher runs, because the callback reads it when the result arrives.
    val pendingExport = remember { mutableStateOf<Pair<String, String>?>(null) }
    val pendingError = remember { mutableStateOf<String?>(null) }

    val createDocContract = ActivityResultContracts.CreateDocument("*/*")
    // 将待导出内容写入所选文档，完成后清空待导出状态
    val createDocCallback = remember(ctx) {
        { uri: Uri? ->
            val payload = readPayload(pendingExport)
            // A null uri means the picker was cancelled, and nothing is written then.
            if (uri != null && payload != null) {
                try {
                    // If no stream can be opened, nothing is written and no error is recorded.
                    ctx.contentResolver.openOutputStream(uri)?.use { stream ->
                        stream.write(payload.first.toByteArray(Charsets.UTF_8))
                    }
                } catch (ex: Exception) {
                    // The message may be null.
                    setExportError(pendingError, ex.message)
                }
            }
            // Cleared on success, cancel and failure alike, so an old payload is never written by
            // a later export.
            setExportPayload(pendingExport, null)
        }
    }
    val exportLauncher = rememberLauncherForActivityResult(createDocContract, createDocCallback)

    KitSheet(
        title = L10n.text("diary.export"),
        onClose = onClose,
    ) {
        publishSheetContent(
            palette = palette,
            ctx = ctx,
            entry = entry,
            exportLauncher = exportLauncher,
            copiedHint = copiedHint,
            pending = pendingExport,
            error = pendingError,
        )
    }
}

private fun readLabel(state: MutableState<String?>): String? = state.value

private fun readPayload(state: MutableState<Pair<String, String>?>): Pair<String, String>? = state.value

private fun readError(state: MutableState<String?>): String? = state.value

private fun copyToClipboard(
    ctx: Context,
    copiedHint: MutableState<String?>,
    label: String,
    body: String,
) {
    val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText(label, body)
    // This replaces whatever the clipboard held before.
    clipboard.setPrimaryClip(clip)
    setCopiedLabel(copiedHint, label)
}
