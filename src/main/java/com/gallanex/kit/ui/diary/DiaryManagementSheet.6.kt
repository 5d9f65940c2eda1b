package com.gallanex.kit.ui.diary

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.DiaryDocument
import com.gallanex.kit.core.DiaryImporter
import com.gallanex.kit.data.DiaryStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.theme.kitPalette

/**
 * Backup panel. Export writes the whole stored document to a file the user picks. Import takes one
 * or more files, or pasted text, and builds a preview. Nothing reaches the store until the
 * preview's confirm button is pressed.
 */
@Composable
private fun DiaryBackupContent(store: DiaryStore) {
    val p = kitPalette()
    val context = LocalContext.current

    var backupText by remember { mutableStateOf("") }
    // Editing the text field clears the preview and the error, so confirm can never import a
    // document that no longer matches the text shown.
    var backupPreview by remember { mutableStateOf<DiaryDocument?>(null) }
    var backupError by remember { mutableStateOf<String?>(null) }
    // Holds the encoded export between the button press and the launcher callback, because
    // CreateDocument only receives a file name, not the content.
    var backupExport by remember { mutableStateOf<String?>(null) }

    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri != null) {
            // Null here means the export button did not prepare content, so nothing is written.
            if (backupExport != null) {
                try {
                    val stream = context.contentResolver.openOutputStream(uri)
                    // openOutputStream may return null instead of throwing; both cases show the
                    // same write error.
                    if (stream == null) {
                        backupError = L10n.text("error.writeFile")
                    } else {
                        stream.use { out ->
                            val encodedBytes = backupExport!!.toByteArray(Charsets.UTF_8)
                            out.write(encodedBytes)
                        }
                        // The error is cleared only after the bytes were written and the stream
                        // was closed by use.
                        backupError = null
                    }
                } catch (_: Exception) {
                    backupError = L10n.text("error.writeFile")
                }
            }
        }
    }

    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isNotEmpty()) {
            try {
                // Files are folded in picker order into an empty document. Any unreadable or
                // unparsable file aborts the whole batch, so a partial merge is never previewed.
                var merged = DiaryDocument()
                uris.forEach { uri ->
                    val stream = context.contentResolver.openInputStream(uri)
                    // A null stream throws IllegalStateException, which the catch below turns into
                    // the shown error like any parse failure.
                    val bytes = stream?.use { it.readBytes() }
                        ?: error("Unreadable file")
                    merged = merged.merging(DiaryImporter.parse(bytes))
                }
                // Validation runs before any state changes, so a rejected batch leaves backupText
                // as it was.
                checkDiaryPreview(store, merged)
                // The merged document is re-encoded into the text field so the user sees the
                // combined content. Setting state directly does not call onValueChange, so the
                // preview set next survives.
                val encodedText = DiaryImporter.encode(merged)
                backupText = encodedText
                backupPreview = merged
                backupError = null
            } catch (e: Exception) {
                backupPreview = null
                backupError = diaryErrorText(e)
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Header: icon, title and hint
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(p.surface, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Description,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = p.accentText,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(verticalArrangement = Arrangement.Top) {
                Text(L10n.text("diary.backup"), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = p.ink)
                Text(L10n.text("diary.backupHint"), fontSize = 12.sp, color = p.muted)
            }
        }

        // Export
        Button(
            onClick = {
                val encodedText = try {
                    // If encoding fails the picker is not launched and backupExport is reset, so a
                    // stale export can't be written later.
                    DiaryImporter.encode(store.document)
                } catch (_: Exception) {
                    null
                }
                if (encodedText == null) {
                    backupExport = null
                    backupError = L10n.text("error.noFile")
                } else {
                    backupError = null
                    val suggestedName = "life-diary.json"
                    backupExport = encodedText
                    exportLauncher.launch(suggestedName)
                }
            },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = p.surface,
                contentColor = p.ink,
            ),
        ) {
            Text(L10n.text("diary.backup.export"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }

        // Divider before the import section
        Spacer(
            Modifier
                .height(2.dp)
                .fillMaxWidth()
                .background(p.line),
        )
        Text(L10n.text("diary.backup.import"), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = p.ink)
        Text(L10n.text("diary.backup.importHint"), fontSize = 12.sp, color = p.muted)

        // File picker
        Row(
            modifier = Modifier.clickable {
                // Plain text and octet-stream are accepted too, because a provider may not report
                // a saved backup as JSON.
                importLauncher.launch(
                    arrayOf("application/json", "text/plain", "application/octet-stream"),
                )
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.FolderOpen, contentDescription = null, modifier = Modifier.size(16.dp), tint = p.ink)
            Spacer(Modifier.width(8.dp))
            Text(L10n.text("ledger.file"), fontSize = 14.sp, color = p.ink)
        }

        // Manual JSON input
        TextField(
            value = backupText,
            onValueChange = { text ->
                backupText = text
                backupPreview = null
                backupError = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp),
            textStyle = TextStyle(
                color = p.ink,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            ),
            placeholder = {
                Text(
                    "JSON · UTF-8",
                    color = p.muted,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                )
            },
            shape = RoundedCornerShape(14.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = p.surface,
                unfocusedContainerColor = p.surface,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )

        // Parse the pasted JSON into a preview
        Button(
            onClick = {
                try {
                    // UTF-8 matches the encoding used when exporting.
                    val bytes = backupText.toByteArray(Charsets.UTF_8)
                    val document = DiaryImporter.parse(bytes)
                    // Same check as the file import, so pasted and picked documents pass the same
                    // rules before preview.
                    checkDiaryPreview(store, document)
                    backupPreview = document
                    backupError = null
                } catch (e: Exception) {
                    backupPreview = null
                    backupError = diaryErrorText(e)
                }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = backupText.isNotBlank(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = p.accentFill,
                contentColor = p.onAccent,
            ),
        ) {
            Text(
                text = L10n.text("diary.backup.preview"),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        backupError?.let { error ->
            Text(
                error,
                color = p.warningText,
                fontSize = 12.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(p.warningText.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
                    .padding(12.dp),
            )
        }

        // Counts are recomputed on each recomposition against the current store, so they follow
        // store changes made after the preview was built.
        backupPreview?.let { preview ->
            val existingIds = store.document.entries.map { it.id }.toSet()
            // Matching is by id only. With store ids {a, b} and preview ids {b, c, d}, newCount is
            // 2 and 1 is shown as already present. A repeated id inside the preview counts each
            // time.
            val newCount = preview.entries.count { it.id !in existingIds }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(p.surface, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Verified, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFF2E9E5B))
                    Spacer(Modifier.width(6.dp))
                    Text(L10n.text("diary.backup.preview"), color = p.ink, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    L10n.format("diary.backup.summary", newCount, preview.entries.size - newCount),
                    color = p.ink,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(6.dp))
                Text(L10n.text("diary.backup.mergeHint"), color = p.muted, fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                // On success the preview and text are cleared. On failure the preview stays so
                // confirm can be retried, and the store's own error is shown.
                Button(
                    onClick = {
                        if (store.importDocument(preview)) {
                            backupPreview = null
                            backupText = ""
                        } else {
                            backupError = store.storageError
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = p.accentFill,
                        contentColor = p.onAccent,
                    ),
                ) {
                    Text(L10n.text("diary.backup.importConfirm"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }

        Spacer(Modifier.height(30.dp))
    }
}
