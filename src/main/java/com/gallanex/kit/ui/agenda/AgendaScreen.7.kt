package com.gallanex.kit.ui.agenda

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.gallanex.kit.core.AgendaEntry
import com.gallanex.kit.data.AgendaStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.KitAlert
import com.gallanex.kit.ui.common.KitSheet
import com.gallanex.kit.ui.theme.kitPalette

// Detail sheet for one agenda entry, with a confirmation alert before deleting it.
@Composable
fun AgendaDetailSheet(
    store: AgendaStore,
    entry: AgendaEntry,
    onEdit: () -> Unit,
    onClose: () -> Unit,
) {
    val palette = kitPalette()
    val context = LocalContext.current
    var deleteConfirmOpen by remember { mutableStateOf(false) }
    // Message from removeEntry; null means no failure. Confirm closes the sheet only when this
    // stays null, so a failed delete keeps the sheet open and shows the message in its content.
    var deleteError by remember { mutableStateOf<String?>(null) }
    KitSheet(title = L10n.text("agenda.details"), onClose = onClose) {
        agendaDetailSheetContent(entry, palette, context, deleteError, onEdit, { deleteConfirmOpen = true }, this)
    }
    // Composed beside the sheet, not inside it; confirm and dismiss both clear the flag first.
    if (deleteConfirmOpen) {
        KitAlert(
            title = L10n.text("agenda.delete.confirm"),
            message = L10n.text("agenda.delete.hint"),
            confirmLabel = L10n.text("agenda.delete"),
            destructive = true,
            onConfirm = {
                deleteConfirmOpen = false
                deleteError = store.removeEntry(entry.id)
                if (deleteError == null) onClose()
            },
            onDismiss = {
                deleteConfirmOpen = false
            },
        )
    }
}
