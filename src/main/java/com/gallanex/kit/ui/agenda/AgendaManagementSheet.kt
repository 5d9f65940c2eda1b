/*
 * Shows the stored plans in a sheet with two tabs. The records tab builds an AgendaEntryFilter
 * from its own state on each composition, lists the matching plans and keeps a set of selected
 * IDs. Clear all and delete selected each fill a pending AgendaEntryDeletion, which reaches
 * store.deleteEntries only when the alert is confirmed. The backup tab writes store.exportJSON to
 * a file the user creates. It also reads picked files or pasted JSON through AgendaImporter into a
 * preview, which only the apply button hands to store.importDocument. When the store reports
 * failure, its storageError is moved into the tab's own message and cleared on the store.
 */
package com.gallanex.kit.ui.agenda

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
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
import com.gallanex.kit.core.AgendaCore
import com.gallanex.kit.core.AgendaDocument
import com.gallanex.kit.core.AgendaEntry
import com.gallanex.kit.core.AgendaEntryDeletion
import com.gallanex.kit.core.AgendaEntryFilter
import com.gallanex.kit.core.AgendaImporter
import com.gallanex.kit.core.AgendaKind
import com.gallanex.kit.core.LedgerDates
import com.gallanex.kit.data.AgendaStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.ChoiceChip
import com.gallanex.kit.ui.common.KitAlert
import com.gallanex.kit.ui.common.KitDatePickerDialog
import com.gallanex.kit.ui.common.KitDivider
import com.gallanex.kit.ui.common.KitDropdownRow
import com.gallanex.kit.ui.common.KitField
import com.gallanex.kit.ui.common.KitSheet
import com.gallanex.kit.ui.theme.KitDate
import com.gallanex.kit.ui.theme.kitPalette
import java.time.LocalDate

// 管理面板里各 Button 的内容块。
private val deleteSelectedLabel: @Composable RowScope.() -> Unit = {
    Text(L10n.text("management.deleteSelected"), fontSize = 13.sp)
}
/**
 * These are kept as top-level values, so each Button receives the same content lambda on every
 * composition.
 */
private val importValidateLabel: @Composable RowScope.() -> Unit = {
    Text(L10n.text("import.validate"), fontWeight = FontWeight.SemiBold)
}
private val applyBackupLabel: @Composable RowScope.() -> Unit = {
    Text(L10n.text("agenda.backup.apply"), fontWeight = FontWeight.SemiBold)
}
private val exportBackupLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.ContentCopy, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    Text(L10n.text("agenda.backup.export"))
}

/**
 * Management of the stored plans, from the Agenda tab and from Settings: a records tab that
 * searches, filters, selects and deletes, and a backup tab that exports and imports JSON.
 * Tapping a plan hands it to [onDismiss], which shows its day; [onClose] only closes the sheet.
 */
@Composable
fun AgendaManagementSheet(
    store: AgendaStore,
    onDismiss: (AgendaEntry?) -> Unit = {},
    onClose: () -> Unit,
) {
    val palette = kitPalette()
    // Plain remember: reopening the sheet starts on the records tab again.
    var selectedTab by remember { mutableStateOf(0) }
    KitSheet(title = L10n.text("agenda.management"), onClose = onClose) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 10.dp)
                .background(palette.surfaceMuted, RoundedCornerShape(11.dp))
                .padding(3.dp),
        ) {
            // A tab's index is its place in this list: 0 for records and 1 for backup. The when
            // below shows backup for any index but 0.
            listOf(L10n.text("management.records"), L10n.text("management.backup")).forEachIndexed { index, title ->
                val selected = selectedTab == index
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(36.dp)
                        .background(if (selected) palette.surface else Color.Transparent, RoundedCornerShape(9.dp))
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
        when (selectedTab) {
            // Switching tabs takes the other tab out of composition, so its filters, selection,
            // pasted JSON and preview start over when it is shown again.
            0 -> AgendaEntryManagement(store, onDismiss)
            else -> AgendaBackupContent(store)
        }
    }
}

/**
 * This is the records tab. The filter state, the matching list, the selection and the delete
 * confirmation all live in this composable.
 */
@Composable
private fun AgendaEntryManagement(store: AgendaStore, onDismiss: (AgendaEntry?) -> Unit) {
    val palette = kitPalette()
    // Read from the store on each composition. The list, the dropdown options and both delete
    // paths all use this same list.
    val entries = store.document.entries
    var query by remember { mutableStateOf("") }
    // Each dropdown keeps its option key; "" is the "all" option and sets no filter.
    var kindRaw by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var place by remember { mutableStateOf("") }
    var timeZone by remember { mutableStateOf("") }
    // Null shows all plans, true only all-day plans and false only timed ones.
    var allDay by remember { mutableStateOf<Boolean?>(null) }
    // Off by default, so the date range adds nothing to the filter until it is switched on.
    var filterByDate by remember { mutableStateOf(false) }
    // Both dates start at the day the tab is composed. They reach the filter, as LedgerDates
    // strings, only while filterByDate is on.
    var startDate by remember { mutableStateOf(LocalDate.now()) }
    var endDate by remember { mutableStateOf(LocalDate.now()) }
    var startPickerOpen by remember { mutableStateOf(false) }
    var endPickerOpen by remember { mutableStateOf(false) }
    // The selection is kept by ID, so it outlives filter changes and reordering of the list.
    var selectedIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    // The plans a confirmed delete removes: the selection, or every plan for clear all.
    var pendingDeletion by remember { mutableStateOf<AgendaEntryDeletion?>(null) }
    // Only picks the alert's title and confirm label; the delete itself is the same call in both
    // modes.
    var clearMode by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Rebuilt on each composition. Together with entries it keys the remember below, so the
    // matching list is reused while both compare equal to the last composition's.
    val filter = AgendaEntryFilter(
        startDate = if (filterByDate) LedgerDates.string(startDate) else null,
        endDate = if (filterByDate) LedgerDates.string(endDate) else null,
        kind = AgendaKind.fromRaw(kindRaw),
        city = city.ifEmpty { null },
        place = place.ifEmpty { null },
        timeZone = timeZone.ifEmpty { null },
        isAllDay = allDay,
        query = query,
    )
    // Earliest first, the order the calendar lists a day's plans in.
    val matching = remember(filter, entries) { filter.matching(entries).sortedBy { it.startsAt } }
    // The dropdowns offer the values the filter compares against, taken from the stored plans.
    val cities = entries.mapNotNull { it.city?.name }.distinct().sorted()
    // Places gather each entry's location name and venue, and each leg's place names and airport
    // fields. Empty text is removed and duplicates are kept once. The order is plain string order,
    // so capitals sort before lower case.
    val places = entries.flatMap { entry ->
        listOfNotNull(entry.location?.name, entry.venue) + entry.flights.flatMap {
            listOfNotNull(it.departureLocation?.name, it.arrivalLocation?.name, it.departureAirport, it.arrivalAirport)
        }
    }.filter { it.isNotEmpty() }.distinct().sorted()
    // Each entry's own zone plus any zone set on its legs, with duplicates kept once, sorted by
    // zone text.
    val zones = entries.flatMap { entry ->
        listOf(entry.timeZone) + entry.flights.flatMap { listOfNotNull(it.departureTimeZone, it.arrivalTimeZone) }
    }.distinct().sorted()
    val all = "" to L10n.text("management.all")

    Column(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            KitField(L10n.text("agenda.management.search"), query) { query = it }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(palette.surface, RoundedCornerShape(14.dp))
                    .padding(14.dp),
            ) {
                Text(L10n.text("management.filters"), color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Options are keyed by each kind's raw value, which AgendaKind.fromRaw turns back
                // into the filter's kind.
                KitDropdownRow(
                    L10n.text("agenda.kind"),
                    kindRaw,
                    listOf(all) + AgendaKind.entries.map { it.raw to it.displayName() },
                    { kindRaw = it },
                )
                // Offers each distinct city name stored on a plan, whether it was typed or picked
                // from search.
                KitDropdownRow(L10n.text("agenda.city"), city, listOf(all) + cities.map { it to it }, { city = it })
                KitDropdownRow(L10n.text("agenda.place"), place, listOf(all) + places.map { it to it }, { place = it })
                // Zones are offered under zoneText's readable form, but stored and filtered by the
                // zone value itself.
                KitDropdownRow(
                    L10n.text("agenda.timeZone"),
                    timeZone,
                    listOf(all) + zones.map { it to zoneText(it) },
                    { timeZone = it },
                )
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each chip compares its value with allDay, so exactly one of the three is
                    // selected at any time.
                    listOf(null to "management.all", true to "agenda.allDay", false to "agenda.management.timed")
                        .forEach { (value, key) ->
                            ChoiceChip(title = L10n.text(key), selected = allDay == value, onClick = { allDay = value })
                        }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L10n.text("management.dateRange"), color = palette.ink, fontSize = 14.sp)
                    Spacer(Modifier.weight(1f))
                    Switch(checked = filterByDate, onCheckedChange = { filterByDate = it })
                }
                if (filterByDate) {
                    AgendaDateRow(L10n.text("management.startDate"), startDate) { startPickerOpen = true }
                    AgendaDateRow(L10n.text("management.endDate"), endDate) { endPickerOpen = true }
                    // Only a warning is shown. Nothing here resets or swaps the two dates, and the
                    // list still comes from the filter as built.
                    if (!filter.hasValidDateRange) {
                        Text(L10n.text("management.invalidDateRange"), color = palette.warningText, fontSize = 12.sp)
                    }
                }
                Text(L10n.text("management.selectionHint"), color = palette.muted, fontSize = 11.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    L10n.text("management.selectFiltered"),
                    color = palette.accentText,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable(enabled = matching.isNotEmpty()) {
                        // Adds every visible match to the selection without dropping earlier
                        // picks, so selections made under several filters add up. It is disabled
                        // while nothing matches.
                        selectedIds = selectedIds + matching.map { it.id }
                    },
                )
                Spacer(Modifier.weight(1f))
                // Clears the whole selection, including plans the current filter hides. It is
                // disabled when nothing is selected.
                Text(
                    L10n.text("management.clearSelection"),
                    color = palette.accentText,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable(enabled = selectedIds.isNotEmpty()) { selectedIds = emptySet() },
                )
            }
            // Counts the plans that match the filter, not the selection.
            Text(L10n.format("management.resultCount", matching.size), color = palette.muted, fontSize = 13.sp)
            if (matching.isEmpty()) {
                Text(L10n.text("management.empty"), color = palette.muted, fontSize = 14.sp)
            }
            matching.forEach { entry ->
                val selected = entry.id in selectedIds
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = selected,
                        onCheckedChange = { selectedIds = if (it) selectedIds + entry.id else selectedIds - entry.id },
                    )
                    // Tapping the plan itself leaves the sheet for the plan's day.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { onDismiss(entry) }
                            .padding(vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(entry.title, color = palette.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            "${entry.dateRangeText()} · ${entry.kind.displayName()}",
                            color = palette.muted,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            error?.let { Text(it, color = palette.warningText, fontSize = 12.sp) }
            KitDivider()
            // Greyed out and disabled when no plan is stored.
            Text(
                L10n.text("agenda.management.clearAll"),
                color = if (entries.isEmpty()) palette.muted else palette.warningText,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(enabled = entries.isNotEmpty()) {
                    // Clear all takes the ID of every stored plan, so neither the filters nor the
                    // selection limit it. The tap only opens the confirmation.
                    pendingDeletion = AgendaEntryDeletion(entries, entries.map { it.id }.toSet())
                    clearMode = true
                },
            )
            Text(L10n.text("agenda.management.clearAllHint"), color = palette.muted, fontSize = 11.sp)
            Spacer(Modifier.height(12.dp))
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(palette.surface)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Counts every selected ID, hidden ones included, which is what delete selected passes
            // on.
            Text(L10n.format("management.selectedCount", selectedIds.size), color = palette.ink, fontSize = 14.sp)
            Spacer(Modifier.weight(1f))
            // Selected plans stay selected when a filter hides them, and are deleted with the rest.
            Button(
                onClick = {
                    pendingDeletion = AgendaEntryDeletion(entries, selectedIds)
                    clearMode = false
                },
                enabled = selectedIds.isNotEmpty(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = palette.surfaceMuted, contentColor = palette.warningText),
                content = deleteSelectedLabel,
            )
        }
    }

    if (startPickerOpen) {
        // Each dialog stays while its flag is set; the third argument is the callback that clears
        // that flag.
        KitDatePickerDialog(startDate, { startDate = it }, { startPickerOpen = false })
    }
    if (endPickerOpen) {
        KitDatePickerDialog(endDate, { endDate = it }, { endPickerOpen = false })
    }
    // While a deletion is pending the alert is shown. Dismissing it drops the deletion and leaves
    // the store and the selection unchanged.
    pendingDeletion?.let { deletion ->
        // The summary counts the plans by kind, in the kinds' own order.
        val kinds = AgendaKind.entries.mapNotNull { kind ->
            deletion.countsByKind[kind]?.let { "${kind.displayName()} · $it" }
        }
        // The message is the total line, then one line per kind present in countsByKind, a blank
        // line and the impact text. A deletion covering plans of two kinds therefore shows two
        // kind lines under the total.
        KitAlert(
            title = L10n.text(if (clearMode) "agenda.management.clearTitle" else "agenda.management.deleteTitle"),
            message = (listOf(L10n.format("agenda.management.deleteSummary", deletion.entryCount)) + kinds)
                .joinToString("\n") + "\n\n" + L10n.text("agenda.management.deleteImpact"),
            confirmLabel = L10n.text(if (clearMode) "agenda.management.clearAll" else "management.deleteSelected"),
            onConfirm = {
                if (store.deleteEntries(deletion.entryIDs)) {
                    // Only the IDs just deleted leave the selection, so other selected plans stay
                    // selected. The alert closes in both outcomes.
                    selectedIds = selectedIds - deletion.entryIDs
                    error = null
                } else {
                    // Shown here, so the store's copy is cleared and the tab's storage alert stays
                    // away.
                    error = store.storageError
                    store.storageError = null
                }
                pendingDeletion = null
            },
            onDismiss = { pendingDeletion = null },
            destructive = true,
        )
    }
}

/**
 * A tappable row showing a label and a date; the tap opens that date's picker.
 */
@Composable
private fun AgendaDateRow(label: String, date: LocalDate, onClick: () -> Unit) {
    val palette = kitPalette()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = palette.ink, fontSize = 14.sp)
        Spacer(Modifier.weight(1f))
        Text(KitDate.string(date, "yyyy MMM d"), color = palette.accentText, fontSize = 14.sp)
    }
}

/**
 * Backup tab. Export writes every stored plan to a file the user creates. Import reads picked files
 * or pasted JSON into a preview; nothing reaches the store until the preview is applied, and
 * applying merges by plan ID.
 */
@Composable
private fun AgendaBackupContent(store: AgendaStore) {
    val palette = kitPalette()
    val context = LocalContext.current
    // Text of the paste field; a successful file import also writes the merged document here.
    var json by remember { mutableStateOf("") }
    // Editing the text drops the preview, so apply never imports what the field no longer shows.
    var preview by remember { mutableStateOf<AgendaDocument?>(null) }
    var backupError by remember { mutableStateOf<String?>(null) }
    // Set by copying the template and never reset in this tab, so the check mark stays until the
    // tab leaves composition.
    var copied by remember { mutableStateOf(false) }

    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        // A null uri means the user cancelled, and nothing is written.
        if (uri != null) {
            try {
                // error throws an IllegalStateException, which the catch below turns into the save
                // error, as it does any other failure to write.
                val stream = context.contentResolver.openOutputStream(uri) ?: error("No output stream")
                // use closes the stream whether or not the write fails. The backup is the store's
                // JSON written as UTF-8 bytes.
                stream.use { it.write(store.exportJSON().toByteArray(Charsets.UTF_8)) }
                backupError = null
            } catch (e: Exception) {
                // Every export failure gives the same message; the exception itself is not shown.
                backupError = L10n.text("settings.saveError")
            }
        }
    }
    // The picker hands back an empty list when cancelled, and then nothing changes.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            try {
                // Files merge in picked order; one unreadable or invalid file rejects the batch.
                var merged = AgendaDocument()
                uris.forEach { uri ->
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: error(L10n.text("import.error"))
                    merged = merged.merging(AgendaImporter.parse(bytes))
                }
                // The field shows the merged document, so validating again reads the same plans.
                json = AgendaImporter.encode(merged)
                // The preview is the merged document itself, not a reparse of the encoded text.
                preview = merged
                backupError = null
            } catch (e: Exception) {
                // Any failure clears the preview, so apply can never import a batch that only
                // partly loaded.
                preview = null
                backupError = store.message(e)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(L10n.text("agenda.backup"), color = palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(L10n.text("agenda.backupHint"), color = palette.muted, fontSize = 12.sp)
        // The name is only suggested to the document picker and the user can change it. The
        // callback writes to whatever file is created.
        Button(
            onClick = { exportLauncher.launch("GallanexKit-agenda.json") },
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = palette.surface, contentColor = palette.ink),
            content = exportBackupLabel,
        )
        KitDivider()
        Text(L10n.text("agenda.backup.import"), color = palette.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(L10n.text("agenda.backup.importHint"), color = palette.muted, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                modifier = Modifier.clickable {
                    // A provider may not report a saved backup as JSON, so text files are accepted
                    // too.
                    importLauncher.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.FolderOpen, null, Modifier.size(16.dp), tint = palette.ink)
                Spacer(Modifier.width(6.dp))
                Text(L10n.text("import.file"), color = palette.ink, fontSize = 13.sp)
            }
            Spacer(Modifier.weight(1f))
            Row(
                modifier = Modifier.clickable {
                    // Copying replaces the clipboard's current content with a one-plan document
                    // labelled agenda.
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("agenda", agendaTemplate()))
                    copied = true
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(if (copied) Icons.Filled.Verified else Icons.Filled.ContentCopy, null, Modifier.size(15.dp), tint = palette.ink)
                Spacer(Modifier.width(6.dp))
                Text(L10n.text(if (copied) "import.copied" else "agenda.backup.template"), color = palette.ink, fontSize = 13.sp)
            }
        }
        // Each edit also clears the old error, so a message never sits under text it does not
        // describe.
        TextField(
            value = json,
            onValueChange = {
                json = it
                preview = null
                backupError = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp),
            textStyle = TextStyle(color = palette.ink, fontSize = 12.sp, fontFamily = FontFamily.Monospace),
            shape = RoundedCornerShape(14.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = palette.surface,
                unfocusedContainerColor = palette.surface,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        // Validating only parses, and nothing reaches the store until apply. The button is
        // disabled while the field is blank.
        Button(
            onClick = {
                try {
                    // Pasted text goes through the same AgendaImporter.parse as picked files,
                    // encoded as UTF-8.
                    preview = AgendaImporter.parse(json.toByteArray(Charsets.UTF_8))
                    backupError = null
                } catch (e: Exception) {
                    preview = null
                    backupError = store.message(e)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp),
            enabled = json.isNotBlank(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = palette.accentFill, contentColor = palette.onAccent),
            content = importValidateLabel,
        )
        // Shared by export, import, validate and apply failures; whichever failed last sets it.
        backupError?.let {
            Text(
                it,
                color = palette.warningText,
                fontSize = 12.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(palette.warningText.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
                    .padding(12.dp),
            )
        }
        // The preview card appears only after a successful parse or file import, and disappears
        // when the text is edited.
        preview?.let { document ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(palette.surface, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(L10n.text("agenda.backup.preview"), color = palette.ink, fontWeight = FontWeight.SemiBold)
                // The summary counts the plans in the preview document, before any merge with the
                // stored ones.
                Text(L10n.format("agenda.backup.summary", document.entries.size), color = palette.ink, fontSize = 14.sp)
                // A failed apply keeps the preview, so it can be tried again.
                Button(
                    onClick = {
                        if (store.importDocument(document)) {
                            preview = null
                            json = ""
                        } else {
                            backupError = store.storageError
                            store.storageError = null
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = palette.accentFill, contentColor = palette.onAccent),
                    content = applyBackupLabel,
                )
            }
        }
        Spacer(Modifier.height(30.dp))
    }
}

/** One plan on today's date, written the way a backup is, to show the shape of a document. */
private fun agendaTemplate(): String = AgendaImporter.encode(
    AgendaDocument(listOf(AgendaCore.draft(LedgerDates.string(LocalDate.now())).copy(title = L10n.text("agenda.kind.live")))),
)
