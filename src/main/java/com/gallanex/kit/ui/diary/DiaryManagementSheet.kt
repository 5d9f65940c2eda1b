/*
 * Lets the user publish one diary entry and manage the whole diary through sheets built on
 * KitSheet. The publish sheet copies an entry's Markdown or plain text to the clipboard, saves it
 * to a document the user picks, or hands it to the system share chooser. The management sheet
 * switches between a records tab, which filters, selects and deletes entries through DiaryStore,
 * and a backup tab, which exports the store as JSON and parses, previews and merges JSON backups
 * through DiaryImporter. All screen state lives in remembered Compose state. Each file save first
 * puts the text into state and then launches the picker, because the picker's result callback
 * reads that state only after the user has chosen a location.
 */
package com.gallanex.kit.ui.diary

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.DiaryCore
import com.gallanex.kit.core.DiaryDocument
import com.gallanex.kit.core.DiaryEntry
import com.gallanex.kit.core.DiaryEntryFilter
import com.gallanex.kit.core.DiaryError
import com.gallanex.kit.core.DiaryImporter
import com.gallanex.kit.core.DiaryStatus
import com.gallanex.kit.data.DiaryStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.KitAlert
import com.gallanex.kit.ui.common.KitDatePickerDialog
import com.gallanex.kit.ui.common.KitDropdownRow
import com.gallanex.kit.ui.common.KitSheet
import com.gallanex.kit.ui.ledger.LedgerPresentation
import com.gallanex.kit.ui.theme.KitDate
import com.gallanex.kit.ui.theme.KitPalette
import com.gallanex.kit.ui.theme.kitPalette
import java.time.LocalDate

/**
 * 发布（导出）日记弹窗。
 */
@Composable
public fun DiaryPublishSheet(entry: DiaryEntry, onClose: () -> Unit) {
    val palette = kitPalette()
    val ctx = LocalContext.current
    // Holds the localization key of the copy action that ran last, or null. The copy buttons
    // compare their own key with it to swap their label for the copied text.
    val copiedHint = remember { mutableStateOf<String?>(null) }
    // Holds the text to save and its file extension. An export button sets it just before the
    // document picker opens, and the picker callback reads it back. Only the first element is
    // written to the file.
    val pendingExport = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Holds the message shown under the preview when writing the exported file throws. Null hides
    // the message.
    val pendingError = remember { mutableStateOf<String?>(null) }

    // One create-document contract serves both the Markdown and the plain-text export. The
    // launcher's only input is the suggested file name.
    val createDocContract = ActivityResultContracts.CreateDocument("*/*")
    // 将待导出内容写入所选文档，完成后清空待导出状态
    val createDocCallback = remember(ctx) {
        { uri: Uri? ->
            val payload = readPayload(pendingExport)
            // A null uri means the picker was dismissed. Nothing is written then, and nothing is
            // written when no payload is pending either.
            if (uri != null && payload != null) {
                try {
                    // If openOutputStream returns null, the safe call skips the write and no
                    // message is set. The use block closes the stream even when write throws.
                    ctx.contentResolver.openOutputStream(uri)?.use { stream ->
                        stream.write(payload.first.toByteArray(Charsets.UTF_8))
                    }
                } catch (ex: Exception) {
                    // ex.message can be null, and then the warning stays hidden.
                    setPublishMessage(pendingError, ex.message)
                }
            }
            // The payload is cleared on every outcome, including cancel and failure, so the next
            // export starts from the payload its own button sets.
            setPublishPair(pendingExport, null)
        }
    }
    // The callback is remembered per context. It receives the state object rather than a captured
    // value, so it sees whatever payload the launching button stored.
    val exportLauncher = rememberLauncherForActivityResult(createDocContract, createDocCallback)

    KitSheet(
        title = L10n.text("diary.export"),
        onClose = onClose,
    ) {
        // The content receives the state holders themselves, not their values. The buttons inside
        // write to the same objects that the callback above reads.
        DiaryPublishSheetContent(
            palette = palette,
            context = ctx,
            entry = entry,
            exportLauncher = exportLauncher,
            exportDocument = pendingExport,
            copiedFeedback = copiedHint,
            warning = pendingError,
        )
    }
}

private fun readLabel(state: MutableState<String?>): String? = state.value

/**
 * Reads the value at call time. The create-document callback relies on this to get the payload
 * current when the picker returns, not the one present when the callback was built.
 */
private fun readPayload(state: MutableState<Pair<String, String>?>): Pair<String, String>? = state.value

private fun readError(state: MutableState<String?>): String? = state.value

/**
 * Puts body on the system clipboard as plain text under label, then records label in copiedHint.
 * Callers pass a localization key as label, so one string both names the clip and tells the
 * matching button to show the copied text. Because copiedHint holds a single key, at most one copy
 * button shows the copied text at a time.
 */
private fun copyToClipboard(
    ctx: Context,
    copiedHint: MutableState<String?>,
    label: String,
    body: String,
) {
    val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText(label, body)
    clipboard.setPrimaryClip(clip)
    setPublishMessage(copiedHint, label)
}

@Composable
private fun ColumnScope.DiaryPublishSheetContent(
    palette: KitPalette,
    context: Context,
    entry: DiaryEntry,
    exportLauncher: ManagedActivityResultLauncher<String, *>,
    exportDocument: MutableState<Pair<String, String>?>,
    copiedFeedback: MutableState<String?>,
    warning: MutableState<String?>
) {
    // The column scrolls so that the full plain-text preview below stays reachable when it is
    // taller than the sheet.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(L10n.text("diary.exportHint"), color = palette.muted, fontSize = 14.sp)
        // The label flips to the copied text while copiedFeedback holds this button's key. Copying
        // with the other button moves the key there, which restores this label.
        PublishAction(
            if (copiedFeedback.value == "diary.copyMarkdown") L10n.text("import.copied") else L10n.text("diary.copyMarkdown"),
            Icons.Filled.ContentCopy
        ) { copyToClipboard(context, copiedFeedback, "diary.copyMarkdown", DiaryCore.markdown(entry)) }
        PublishAction(
            if (copiedFeedback.value == "diary.copyText") L10n.text("import.copied") else L10n.text("diary.copyText"),
            Icons.Filled.ContentCopy
        ) { copyToClipboard(context, copiedFeedback, "diary.copyText", DiaryCore.plainText(entry)) }
        // The payload must be stored before launch, because the callback in DiaryPublishSheet
        // reads it once the user picks a location. The suggested name ends with the entry's event
        // date and the .md extension.
        PublishAction(L10n.text("diary.exportMarkdown"), Icons.Filled.Description) {
            exportDocument.value = DiaryCore.markdown(entry) to "md"
            exportLauncher.launch("GallanexKit-recap-${entry.event.date}.md")
        }
        // Follows the same flow as the Markdown export, with the plain-text rendering and a .txt
        // name.
        PublishAction(L10n.text("diary.exportText"), Icons.Filled.Description) {
            exportDocument.value = DiaryCore.plainText(entry) to "txt"
            exportLauncher.launch("GallanexKit-recap-${entry.event.date}.txt")
        }
        // Sends the plain-text rendering through the system chooser. Nothing here waits for the
        // result or checks it.
        PublishAction(L10n.text("diary.share"), Icons.Filled.IosShare) {
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, DiaryCore.plainText(entry))
            }
            context.startActivity(Intent.createChooser(sendIntent, L10n.text("diary.share")))
        }
        Spacer(
            Modifier
                .height(1.dp)
                .fillMaxWidth()
                .background(palette.line)
        )
        // Shows the same plain-text rendering that the text copy, text export and share actions
        // produce.
        Text(
            DiaryCore.plainText(entry),
            color = palette.ink,
            fontSize = 15.sp,
            modifier = Modifier
                .fillMaxWidth()
                .background(palette.surface, RoundedCornerShape(16.dp))
                .padding(16.dp)
        )
        // Only a throwing write in the export callback sets this message, so it appears after a
        // failed save.
        warning.value?.let { Text(it, color = palette.warningText, fontSize = 12.sp) }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws a full-width tappable row with an icon and a label, used for each publish action.
 * clickable comes before padding, so the padded area is part of the tap target. The icon has no
 * content description because the label carries the meaning.
 */
@Composable
private fun PublishAction(label: String, icon: ImageVector, onClick: () -> Unit) {
    val palette = kitPalette()
    Row(
        Modifier
            .fillMaxWidth()
            .background(palette.surface, RoundedCornerShape(14.dp))
            .clickable { onClick() }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = palette.accentText, modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(10.dp))
        Text(label, color = palette.ink, fontSize = 15.sp)
    }
}

/*
 * Diary management sheet: a two-tab switcher (records / backup) and the
 * content shown under the selected tab.
 */
@Composable
fun DiaryManagementSheet(
    store: DiaryStore,
    onClose: () -> Unit,
) {
    val palette = kitPalette()
    // The value 0 selects the records tab, and any other value selects the backup tab.
    var selectedTab by remember { mutableStateOf(0) }
    KitSheet(title = L10n.text("diary.management"), onClose = onClose) {
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 10.dp)
                    .background(palette.surfaceMuted, RoundedCornerShape(11.dp))
                    .padding(3.dp),
            ) {
                // Each title's index is the value its tap writes to selectedTab, so the order of
                // this list must match the branches of the when below.
                listOf(L10n.text("management.records"), L10n.text("management.backup")).forEachIndexed { index, title ->
                    val selected = selectedTab == index
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(36.dp)
                            .background(
                                if (selected) palette.surface else Color.Transparent,
                                RoundedCornerShape(9.dp),
                            )
                            .clickable { selectedTab = index },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            title,
                            color = if (selected) palette.accentText else palette.muted,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
            // Only the chosen tab is composed. The other tab's remembered state, such as its
            // filters, selection or pending backup preview, is dropped when it leaves composition
            // and starts fresh when the tab is chosen again.
            when (selectedTab) {
                0 -> DiaryEntryManagement(store)
                else -> DiaryBackupContent(store)
            }
        }
    }
}

// Diary entry management: search box, status and date-range filters, selection
// controls, the filtered entry list, and the delete and date-picker dialogs.
@Composable
private fun DiaryEntryManagement(store: DiaryStore) {
    val palette = kitPalette()
    var query by remember { mutableStateOf("") }
    // Holds the dropdown's raw key: empty for all, or draft, or ready. DiaryStatus.fromRaw below
    // turns it into the filter's status.
    var statusRaw by remember { mutableStateOf("") }
    // When false, the picked dates are kept but the filter receives null bounds.
    var filterByDate by remember { mutableStateOf(false) }
    // Both bounds start at today's date each time this composable enters composition.
    var startDate by remember { mutableStateOf(LocalDate.now()) }
    var endDate by remember { mutableStateOf(LocalDate.now()) }
    var filtersExpanded by remember { mutableStateOf(false) }
    // Holds the ids the user has ticked. It can include entries the current filter hides, and the
    // footer count and the delete button use the whole set.
    var selectedIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Copies selectedIds when the delete button is pressed. The dialog shows the size of this copy
    // and deletes exactly these ids.
    var pendingDeleteIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var deleteConfirmShown by remember { mutableStateOf(false) }
    // Holds the last delete failure, shown under the list until a later delete succeeds.
    var deleteError by remember { mutableStateOf<String?>(null) }
    var startPickerVisible by remember { mutableStateOf(false) }
    var endPickerVisible by remember { mutableStateOf(false) }
    val statusFilter = DiaryStatus.fromRaw(statusRaw)
    // Dates reach the filter as strings in LedgerPresentation.dateFormatter's format, or null when
    // the range switch is off. The search query is passed as typed.
    val entryFilter = DiaryEntryFilter(
        if (filterByDate) LedgerPresentation.dateFormatter.format(startDate) else null,
        if (filterByDate) LedgerPresentation.dateFormatter.format(endDate) else null,
        statusFilter,
        query,
    )
    // Newest event date first, then most recently updated.
    val filteredEntries = remember(entryFilter, store.document.entries) {
        // The list is recomputed when entryFilter or the store's entry list differs from the
        // previous keys. For example, entries A (date 2, updated 5), B (date 2, updated 9) and C
        // (date 1) sort as B, A, C.
        entryFilter.matching(store.document.entries).sortedWith(
            compareByDescending<DiaryEntry> { it.event.date }.thenByDescending { it.updatedAt },
        )
    }
    // The scrolling part takes the remaining height through weight(1f), which keeps the selection
    // footer below pinned at the bottom.
    Column(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            DiarySearchRow(query, onQueryChange = { query = it })
            // Tapping anywhere on the header toggles the filter panel. Filters keep applying while
            // the panel is collapsed.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { filtersExpanded = !filtersExpanded },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    L10n.text("management.filters"),
                    color = palette.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
            }
            if (filtersExpanded) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(palette.surface, RoundedCornerShape(14.dp))
                        .padding(14.dp),
                ) {
                    // Each option pairs a raw key with its label. The empty key is the option for
                    // all statuses.
                    KitDropdownRow(
                        L10n.text("diary.status"),
                        statusRaw,
                        listOf(
                            "" to L10n.text("management.all"),
                            "draft" to L10n.text("diary.filter.draft"),
                            "ready" to L10n.text("diary.filter.ready"),
                        ),
                        { statusRaw = it },
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(L10n.text("management.dateRange"), color = palette.ink, fontSize = 14.sp)
                        Spacer(Modifier.weight(1f))
                        Switch(
                            checked = filterByDate,
                            onCheckedChange = { filterByDate = it },
                            colors = SwitchDefaults.colors(checkedTrackColor = palette.accentFill),
                        )
                    }
                    // The date rows appear only while the range is on. Each row opens its own
                    // picker dialog, which is composed at the end of this function.
                    if (filterByDate) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { startPickerVisible = true }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(L10n.text("management.startDate"), color = palette.ink, fontSize = 14.sp)
                            Spacer(Modifier.weight(1f))
                            // This display format is separate from the LedgerPresentation.dateFormatter
                            // format the filter receives.
                            Text(KitDate.string(startDate, "yyyy MMM d"), color = palette.accentText, fontSize = 14.sp)
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { endPickerVisible = true }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(L10n.text("management.endDate"), color = palette.ink, fontSize = 14.sp)
                            Spacer(Modifier.weight(1f))
                            Text(KitDate.string(endDate, "yyyy MMM d"), color = palette.accentText, fontSize = 14.sp)
                        }
                        // The filter itself judges the range. This only shows a warning and does
                        // not stop the filter from being applied.
                        if (!entryFilter.hasValidDateRange) {
                            Text(
                                L10n.text("management.invalidDateRange"),
                                color = palette.warningText,
                                fontSize = 12.sp,
                            )
                        }
                    }
                    Text(L10n.text("management.selectionHint"), color = palette.muted, fontSize = 11.sp)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    L10n.text("management.selectFiltered"),
                    color = if (filteredEntries.isEmpty()) palette.muted.copy(alpha = 0.5f) else palette.accentText,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable(enabled = filteredEntries.isNotEmpty()) {
                        // Replaces the whole selection with the ids now shown, which drops
                        // selected entries the filter hides. This is disabled when nothing
                        // matches.
                        selectedIds = filteredEntries.map { it.id }.toSet()
                    },
                )
                Spacer(Modifier.weight(1f))
                Text(
                    L10n.text("management.clearSelection"),
                    color = if (selectedIds.isEmpty()) palette.muted.copy(alpha = 0.5f) else palette.accentText,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable(enabled = selectedIds.isNotEmpty()) {
                        // Empties the selection, including ids the filter hides. This is disabled
                        // when nothing is selected.
                        selectedIds = emptySet()
                    },
                )
            }
            // Counts only the entries that pass the filter, not the selection.
            Text(
                L10n.format("management.resultCount", filteredEntries.size),
                color = palette.muted,
                fontSize = 13.sp,
            )
            if (filteredEntries.isEmpty()) {
                Text(L10n.text("management.empty"), color = palette.muted, fontSize = 14.sp)
            }
            filteredEntries.forEach { entry ->
                val selected = entry.id in selectedIds
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // selected is captured from the current composition. A tap removes the
                            // entry's id when it was selected and adds it otherwise.
                            selectedIds = if (selected) selectedIds - entry.id else selectedIds + entry.id
                        }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(
                        if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                        contentDescription = null,
                        tint = if (selected) palette.accentText else palette.muted,
                        modifier = Modifier.size(20.dp),
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // A title that is empty after trimming falls back to the untitled label.
                        // Any other title is shown untrimmed.
                        Text(
                            entry.title.trim().ifEmpty { L10n.text("diary.untitled") },
                            color = palette.ink,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Any status other than ready is labelled as draft.
                        Text(
                            "${entry.event.date} · ${L10n.text(if (entry.status == DiaryStatus.ready) "diary.filter.ready" else "diary.filter.draft")}",
                            color = palette.muted,
                            fontSize = 12.sp,
                        )
                        if (entry.event.name.isNotEmpty()) {
                            Text(entry.event.name, color = palette.muted, fontSize = 12.sp)
                        }
                        // The summary is shown when it has text, and the body otherwise. The
                        // preview is cut to two lines with an ellipsis.
                        val preview = entry.summary.ifEmpty { entry.body }
                        if (preview.isNotEmpty()) {
                            Text(
                                preview,
                                color = palette.muted,
                                fontSize = 12.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
            deleteError?.let {
                Text(it, color = palette.warningText, fontSize = 12.sp)
            }
            Spacer(Modifier.height(12.dp))
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(palette.surface)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Counts every selected id, including entries the current filter hides.
            Text(
                L10n.format("management.selectedCount", selectedIds.size),
                color = palette.ink,
                fontSize = 14.sp,
            )
            Spacer(Modifier.weight(1f))
            // The button is disabled while nothing is selected. Pressing it copies the selection
            // into pendingDeleteIds and opens the confirmation instead of deleting right away.
            Button(
                onClick = {
                    pendingDeleteIds = selectedIds
                    deleteConfirmShown = true
                },
                enabled = selectedIds.isNotEmpty(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = palette.surfaceMuted,
                    contentColor = palette.warningText,
                ),
                content = ComposableSingletonsDiaryManagementSheet.deleteSelectedButtonContent,
            )
        }
    }
    // The picker gets the current date, writes the picked date back, and hides itself through its
    // dismiss callback. Dialogs are composed outside the column so that they overlay the sheet.
    if (startPickerVisible) {
        KitDatePickerDialog(
            startDate,
            { startDate = it },
            { startPickerVisible = false },
        )
    }
    if (endPickerVisible) {
        KitDatePickerDialog(
            endDate,
            { endDate = it },
            { endPickerVisible = false },
        )
    }
    // The dialog message shows the size of the copied set, for example 3 when three ids were
    // selected at the press.
    if (deleteConfirmShown) {
        KitAlert(
            L10n.text("diary.management.deleteTitle"),
            L10n.format("diary.management.deleteMessage", pendingDeleteIds.size),
            L10n.text("management.deleteSelected"),
            {
                // Deletes the copied set, not the live selection.
                if (store.deleteEntries(pendingDeleteIds)) {
                    // The store writes all or nothing, so every pending id left it; any other
                    // selected ids stay selected.
                    selectedIds = selectedIds - pendingDeleteIds
                    deleteError = null
                } else {
                    // Fall back to a localized message when the store recorded none of its own.
                    deleteError = store.storageError
                        ?: L10n.text("settings.saveError")
                    // The store's error is cleared once copied, so the message now lives only
                    // here.
                    store.storageError = null
                }
                // Both outcomes clear the copied set and close the dialog.
                pendingDeleteIds = emptySet()
                deleteConfirmShown = false
            },
            {
                // Cancel discards the copied set and leaves the selection unchanged.
                pendingDeleteIds = emptySet()
                deleteConfirmShown = false
            },
            true,
        )
    }
}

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
    setEntrySelection(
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
    setEntrySelection(matchingIds, selected.intersect(ids))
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
    if (deleted) setEntrySelection(selectedIds, readSelectedIds(selectedIds) - readMatchingIds(matchingIds))
    else {
        setBackupError(errorText, store.storageError)
        store.storageError = null
    }
    setEntrySelection(matchingIds, emptySet())
    setSelectAllChecked(confirmVisible, false)
}

/**
 * Shows the backup tab. It exports the whole store as one JSON document, or loads JSON from picked
 * files or pasted text, validates it into a preview, and merges that preview into the store on
 * request. Any edit to the text clears both the preview and the error, so a preview always comes
 * from the last validated or imported content.
 */
@Composable
private fun DiaryBackupContent(store: DiaryStore) {
    val palette = kitPalette()
    val context = LocalContext.current

    // Holds the editable JSON text. The user types it, or the file import fills it with the merged
    // document re-encoded.
    var backupText by remember { mutableStateOf("") }
    // Holds the parsed document waiting for the user to apply it. It is null when there is nothing
    // to apply.
    var backupPreview by remember { mutableStateOf<DiaryDocument?>(null) }
    var backupError by remember { mutableStateOf<String?>(null) }
    // Holds the encoded store text between the export button and the save callback.
    var backupExport by remember { mutableStateOf<String?>(null) }

    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri != null) {
            // A dismissed picker (null uri) or a missing payload leaves every state unchanged.
            if (backupExport != null) {
                try {
                    val stream = context.contentResolver.openOutputStream(uri)
                    // A null stream is reported as a save error rather than passed over.
                    if (stream == null) {
                        backupError = L10n.text("settings.saveError")
                    } else {
                        stream.use { out ->
                            out.write(backupExport!!.toByteArray(Charsets.UTF_8))
                        }
                        // A successful write clears any earlier error. backupExport still holds
                        // the text afterwards.
                        backupError = null
                    }
                } catch (_: Exception) {
                    // Any exception is shown as the generic save message, not as its own message.
                    backupError = L10n.text("settings.saveError")
                }
            }
        }
    }

    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isNotEmpty()) {
            // One try covers every file, so a failure in any file abandons the whole batch.
            // Nothing from earlier files reaches the preview or the text.
            try {
                // Starts from an empty document and folds each file in with merging, in the order
                // the picker returned them. Three files give
                // empty.merging(f1).merging(f2).merging(f3).
                var merged = DiaryDocument()
                uris.forEach { uri ->
                    val stream = context.contentResolver.openInputStream(uri)
                    // A null stream becomes an IllegalStateException through error(). The catch
                    // below shows it through its message.
                    val bytes = stream?.use { it.readBytes() }
                        ?: error("Unreadable file")
                    merged = merged.merging(DiaryImporter.parse(bytes))
                }
                // Validation runs on the combined result, so the batch is rejected only when the
                // merged document has no entries.
                checkDiaryPreview(store, merged)
                // The editor shows the merged document re-encoded, so validating the text later
                // parses the same combined content.
                backupText = DiaryImporter.encode(merged)
                backupPreview = merged
                backupError = null
            } catch (e: Exception) {
                backupPreview = null
                // DiaryError messages come out localized with their path. Other exceptions show
                // their own message.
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
                    .background(palette.surface, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Description,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = palette.accentText,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(verticalArrangement = Arrangement.Top) {
                Text(L10n.text("diary.backup"), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = palette.ink)
                Text(L10n.text("diary.backupHint"), fontSize = 12.sp, color = palette.muted)
            }
        }

        // Export
        Button(
            onClick = {
                val encodedText = try {
                    // Encoding runs before the picker opens. If it fails, the save error is shown
                    // and no picker is launched.
                    DiaryImporter.encode(store.document)
                } catch (_: Exception) {
                    null
                }
                if (encodedText == null) {
                    backupExport = null
                    backupError = L10n.text("settings.saveError")
                } else {
                    backupError = null
                    // The same suggested name is used on every export. The picker lets the user
                    // change it.
                    val suggestedName = "life-diary.json"
                    // Must be set before launch, because the save callback reads backupExport when
                    // the picker returns.
                    backupExport = encodedText
                    exportLauncher.launch(suggestedName)
                }
            },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = palette.surface,
                contentColor = palette.ink,
            ),
            content = ComposableSingletonsDiaryManagementSheet.exportBackupButtonContent,
        )

        // Divider before the import section
        Spacer(
            Modifier
                .height(2.dp)
                .fillMaxWidth()
                .background(palette.line),
        )
        Text(L10n.text("diary.backup.import"), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = palette.ink)
        Text(L10n.text("diary.backup.importHint"), fontSize = 12.sp, color = palette.muted)

        // File picker
        Row(
            modifier = Modifier.clickable {
                // The picker offers files of these three types. DiaryImporter.parse then decides
                // whether the content is a valid backup.
                importLauncher.launch(
                    arrayOf("application/json", "text/plain", "application/octet-stream"),
                )
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.FolderOpen, contentDescription = null, modifier = Modifier.size(16.dp), tint = palette.ink)
            Spacer(Modifier.width(8.dp))
            Text(L10n.text("ledger.file"), fontSize = 14.sp, color = palette.ink)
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
                color = palette.ink,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            ),
            placeholder = {
                Text(
                    "JSON · UTF-8",
                    color = palette.muted,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                )
            },
            shape = RoundedCornerShape(14.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = palette.surface,
                unfocusedContainerColor = palette.surface,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )

        // Parse the pasted JSON into a preview
        Button(
            onClick = {
                try {
                    // The pasted text is parsed from its UTF-8 bytes, the same form the file
                    // import reads from disk.
                    val bytes = backupText.toByteArray(Charsets.UTF_8)
                    val document = DiaryImporter.parse(bytes)
                    // Rejects an empty document and runs the merge check before any preview is
                    // shown.
                    checkDiaryPreview(store, document)
                    backupPreview = document
                    backupError = null
                } catch (e: Exception) {
                    backupPreview = null
                    // A failed validation also drops any earlier preview, so the apply button
                    // disappears.
                    backupError = diaryErrorText(e)
                }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = backupText.isNotBlank(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = palette.accentFill,
                contentColor = palette.onAccent,
            ),
            content = ComposableSingletonsDiaryManagementSheet.validateImportButtonContent,
        )

        // Export, file import, validation and apply all write to this one slot, so the latest
        // writer's message is the one shown.
        backupError?.let { error ->
            Text(
                error,
                color = palette.warningText,
                fontSize = 12.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(palette.warningText.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
                    .padding(12.dp),
            )
        }

        backupPreview?.let { preview ->
            val existingIds = store.document.entries.map { it.id }.toSet()
            // An entry whose id is absent from the store counts as new, and the rest count as
            // existing. For example, a preview of 5 entries with 2 ids already stored gives 3 new
            // and 2 existing. Each preview entry is counted, so duplicate ids inside the preview
            // count once per entry.
            val newCount = preview.entries.count { it.id !in existingIds }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(palette.surface, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Verified, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFF2E9E5B))
                    Spacer(Modifier.width(6.dp))
                    Text(L10n.text("diary.backup.preview"), color = palette.ink, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    L10n.format("diary.backup.summary", newCount, preview.entries.size - newCount),
                    color = palette.ink,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(6.dp))
                Text(L10n.text("diary.backup.mergeHint"), color = palette.muted, fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = {
                        if (store.importDocument(preview)) {
                            // Success clears both the preview and the text, so the tab returns to
                            // its empty state.
                            backupPreview = null
                            backupText = ""
                        } else {
                            // The store's error text is copied as it is and can be null.
                            backupError = store.storageError
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = palette.accentFill,
                        contentColor = palette.onAccent,
                    ),
                    content = ComposableSingletonsDiaryManagementSheet.applyBackupButtonContent,
                )
            }
        }

        Spacer(Modifier.height(30.dp))
    }
}

private fun importTextOf(state: MutableState<String>): String = state.value


private fun previewOf(state: MutableState<DiaryDocument?>): DiaryDocument? = state.value


private fun errorOf(state: MutableState<String?>): String? = state.value


private fun exportTextOf(state: MutableState<String?>): String? = state.value


private fun saveExportTo(context: Context, exportState: MutableState<String?>, errorState: MutableState<String?>, uri: Uri?) {
    exportTextOf(exportState)?.let { exportText ->
        uri?.let { resolvedUri ->
            try {
                context.contentResolver.openOutputStream(resolvedUri)?.use { it.write(exportText.toByteArray()) }
            } catch (value: Exception) {
                setBackupError(errorState, value.message)
            }
        }
    }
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
        setBackupExport(exportState, text)
        launcher.launch("GallanexKit-diary-${LedgerPresentation.dateFormatter.format(LocalDate.now())}")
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
        setBackupDocument(previewState, null)
        setBackupError(errorState, diaryErrorText(value))
    }
}


/**
 * Rejects a document with no entries by throwing DiaryError. It then calls the store document's
 * merging with the candidate and does not keep the result, so an exception thrown by the merge
 * reaches the caller's catch and blocks the preview.
 */
private fun checkDiaryPreview(store: DiaryStore, document: DiaryDocument) {
    if (document.entries.isEmpty()) {
        // The path "$" names the document root. diaryErrorText shows it on a second line under the
        // localized message.
        throw DiaryError("diary.backup.empty", "This backup contains no entries", "$")
    }
    store.document.merging(document)
}


/**
 * Turns an exception into display text. A DiaryError becomes its localized key text, a newline and
 * its path, so an empty backup shows the empty-backup message above "$". Any other exception shows
 * its message, or its toString when the message is null.
 */
private fun diaryErrorText(value: Exception): String {
    return when (value) {
        is DiaryError -> L10n.text(value.key) + "\n" + value.path
        else -> value.message ?: value.toString()
    }
}


private fun setPublishText(state: MutableState<String>, value: String) { state.value = value }


private fun setPublishPair(state: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { state.value = value }


/**
 * The publish sheet uses this for both the copied-label key and the export warning.
 */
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

/** The diary's search field, shared by the diary tab and the management sheet's entry list. */
@Composable
internal fun DiarySearchRow(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    trailing: @Composable () -> Unit = {},
) {
    val palette = kitPalette()
    // The caller's modifier is applied first. Full width, the rounded background and the padding
    // are added after it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(palette.surface, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.Search,
            contentDescription = null,
            tint = palette.muted,
            modifier = Modifier.size(16.dp),
        )
        // The field is controlled: it shows query and reports edits through onQueryChange, so the
        // caller must store the new value for typing to appear. Its transparent containers let the
        // row's rounded background show through.
        TextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(color = palette.ink, fontSize = 14.sp),
            placeholder = {
                Text(L10n.text("diary.search"), color = palette.muted, fontSize = 13.sp)
            },
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        // Optional content placed after the field. It is empty by default, and the management
        // sheet passes none.
        trailing()
    }
}
