package com.gallanex.kit.ui.ledger

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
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
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.LedgerDocument
import com.gallanex.kit.core.LedgerImporter
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.KitDemoSection
import com.gallanex.kit.ui.common.KitDivider
import com.gallanex.kit.ui.theme.kitPalette

/**
 * Lets the user load a ledger from picked files or pasted JSON, shows a preview, and imports only
 * when the preview's Import button is pressed.
 */
@Composable
private fun LedgerImportContent(store: LedgerStore, onApplied: () -> Unit) {
    val p = kitPalette()
    val context = LocalContext.current
    val json = remember { mutableStateOf("") }
    val parsed = remember { mutableStateOf<LedgerDocument?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val demoError = remember { mutableStateOf<String?>(null) }
    val copied = remember { mutableStateOf(false) }
    val pickJson = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
        uris ->
        if (uris.isNotEmpty()) {
            try {
                // Every picked file is merged into a single document.
                var merged = LedgerDocument()
                // Files merge in pick order into one document. If any file fails to read or parse,
                // the catch below drops the whole batch.
                uris.forEach { uri ->
                    val text = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                        ?: error("Unreadable file")
                    merged = merged.merging(LedgerImporter.parse(text))
                }
                // The check runs before any state is written. A rejected batch leaves the text
                // field unchanged and clears the preview.
                checkPreview(store, merged)
                // The field shows the merged document re-encoded as one JSON text, so pressing
                // Preview re-parses exactly what is being previewed.
                json.value = LedgerImporter.encode(merged)
                parsed.value = merged
                error.value = null
            } catch (e: Exception) {
                parsed.value = null
                error.value = LedgerPresentation.error(e)
            }
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(56.dp).background(p.surface, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Download, null, Modifier.size(26.dp), tint = p.accentText)
            }
            Spacer(Modifier.width(12.dp))
            Column {
                Text(L10n.text("ledger.import"), color = p.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text("JSON · UTF-8", color = p.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
        }
        Text(L10n.text("ledger.importHint"), color = p.muted, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier.clickable { pickJson.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.FolderOpen, null, Modifier.size(16.dp), tint = p.ink)
                Spacer(Modifier.width(6.dp))
                Text(L10n.text("ledger.file"), color = p.ink, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.weight(1f))
            Row(
                Modifier.clickable {
                    val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clip.setPrimaryClip(ClipData.newPlainText("ledger", LedgerImporter.templateJson))
                    // Once set, the flag stays true for as long as this state is remembered.
                    // Nothing here resets it.
                    copied.value = true
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(if (copied.value) Icons.Filled.Verified else Icons.Filled.ContentCopy, null, Modifier.size(15.dp), tint = p.ink)
                Spacer(Modifier.width(6.dp))
                Text(L10n.text(if (copied.value) "import.copied" else "ledger.copyTemplate"), color = p.ink, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }
        TextField(
            json.value,
            { json.value = it; parsed.value = null; error.value = null },
            modifier = Modifier.fillMaxWidth().height(220.dp),
            textStyle = TextStyle(color = p.ink, fontSize = 12.sp, fontFamily = FontFamily.Monospace),
            placeholder = { Text("JSON · UTF-8", color = p.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace) },
            shape = RoundedCornerShape(14.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = p.surface, unfocusedContainerColor = p.surface,
                focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        Button(
            {
                try {
                    val document = LedgerImporter.parse(json.value)
                    // Same order as the file path: the preview is shown only if the check passes,
                    // and a failure clears the old one.
                    checkPreview(store, document)
                    parsed.value = document
                    error.value = null
                } catch (e: Exception) {
                    parsed.value = null
                    error.value = LedgerPresentation.error(e)
                }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = json.value.isNotBlank(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = p.accentFill, contentColor = p.onAccent),
        ) { Text(L10n.text("ledger.preview")) }
        error.value?.let { Text(it, Modifier.fillMaxWidth().background(p.warningText.copy(alpha = 0.06f), RoundedCornerShape(12.dp)).padding(12.dp), color = p.warningText, fontSize = 12.sp) }
        parsed.value?.let { preview ->
            Column(Modifier.fillMaxWidth().background(p.surface, RoundedCornerShape(16.dp)).padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Verified, null, Modifier.size(16.dp), tint = Color(0xFF2E9E5B)); Spacer(Modifier.width(6.dp))
                    Text(L10n.text("ledger.preview"), color = p.ink, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(8.dp))
                Text(L10n.format("ledger.summary", preview.members.size, preview.records.size), color = p.ink, fontSize = 14.sp)
                Spacer(Modifier.height(6.dp))
                // The note depends on whether the store can still replace the demo data.
                Text(L10n.text(if (store.canReplaceDemo) "ledger.replacesDemo" else "ledger.restoreHint"), color = p.muted, fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                // On failure the store's message appears in the shared error slot, and the preview
                // stays so the import can be retried.
                Button(
                    { if (store.importDocument(preview)) onApplied() else error.value = store.storageError },
                    modifier = Modifier.fillMaxWidth().height(46.dp), shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = p.accentFill, contentColor = p.onAccent),
                ) { Text(L10n.text("ledger.import")) }
            }
        }
        KitDivider()
        KitDemoSection(
            eyebrow = L10n.text("ledger.title"),
            action = L10n.text("settings.ledgerDemo"),
            note = L10n.text("ledger.loadDemoHint"),
            icon = Icons.Filled.Group,
            error = demoError.value,
            onLoad = {
                if (store.loadDemo()) {
                    onApplied()
                } else {
                    // The demo section has its own error slot, separate from the import error
                    // above.
                    demoError.value = store.storageError
                    // The message is copied out and then cleared on the store, so the store no
                    // longer holds it once it is shown here.
                    store.storageError = null
                }
            },
        )
        Spacer(Modifier.height(30.dp))
    }
}
