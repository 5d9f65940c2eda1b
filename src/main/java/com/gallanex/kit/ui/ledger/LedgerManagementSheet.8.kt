package com.gallanex.kit.ui.ledger

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.theme.kitPalette

// Backup section of the ledger management sheet: a scrollable column with a header row,
// a button that exports the ledger into a user-chosen JSON document, and an optional
// status line.
@Composable
private fun LedgerBackupContent(store: LedgerStore) {
    val palette = kitPalette()
    val context = LocalContext.current

    var status by remember { mutableStateOf<String?>(null) }
    // Holds the exported JSON between the button click and the picker result; the launcher only
    // carries the suggested file name.
    var pendingBackup by remember { mutableStateOf<String?>(null) }

    val backupCreator = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/json"),
        onResult = { uri ->
            val payload = pendingBackup
            pendingBackup = null
            if (uri == null || payload == null) {
                // Reached when the picker is dismissed (null uri) or no export is pending;
                // pendingBackup is already cleared, so a stale payload is never written by a later
                // result.
                status = L10n.text("ledger.backupCancelled")
                return@rememberLauncherForActivityResult
            }
            status = runCatching {
                // A null stream from openOutputStream becomes an exception via error(), so it is
                // reported through the same failure message as a write error.
                context.contentResolver.openOutputStream(uri)?.use { output ->
                    output.writer().use { it.write(payload) }
                } ?: error("cannot open backup file")
                // The success text is only reached if opening and writing both finished without
                // throwing.
                L10n.text("ledger.backupSuccess")
            }.getOrElse { L10n.text("ledger.backupFailed").replace("%@", it.message ?: "") }
        },
    )

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(56.dp).background(palette.surface, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Inventory, null, Modifier.size(26.dp), palette.accentText)
            }
            Spacer(Modifier.width(12.dp))
            Column {
                Text(L10n.text("ledger.backup"), color = palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(L10n.text("ledger.backupHint"), color = palette.muted, fontSize = 12.sp)
            }
        }
        Button(
            onClick = {
                store.exportBackup().onSuccess {
                    // The payload must be stored before launching, because the picker result
                    // callback reads it from pendingBackup rather than receiving it from the
                    // launch call.
                    pendingBackup = it
                    backupCreator.launch("kit-ledger-backup.json")
                }.onFailure {
                    // "%@" is the placeholder for the error message; it becomes empty when the
                    // exception has no message.
                    status = L10n.text("ledger.backupFailed").replace("%@", it.message.orEmpty())
                }
            },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = palette.surface, contentColor = palette.ink),
        ) { Text(L10n.text("ledger.backup")) }
        // The status line stays hidden until the first attempt, then shows the latest outcome.
        status?.let {
            Text(
                text = it,
                modifier = Modifier.fillMaxWidth().background(palette.warningText.copy(alpha = 0.06f), RoundedCornerShape(12.dp)).padding(12.dp),
                color = palette.warningText,
                fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(30.dp))
    }
}
