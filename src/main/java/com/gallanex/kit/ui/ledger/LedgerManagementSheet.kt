/*
 * Builds the ledger management sheet, a three-tab Compose screen that filters and deletes ledger
 * records, imports JSON into the ledger, and exports a backup file. Each tab keeps its screen
 * state in remembered MutableStates. Every user action calls LedgerStore and reads back its
 * document and storageError to redraw. Record deletion and catalog deletion both use two steps:
 * first a pending value is built, then a destructive KitAlert must be confirmed before the store
 * changes. Imported text goes through LedgerImporter.parse and checkPreview before a preview and
 * its Apply button appear.
 */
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
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.GroupRemove
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.KeyboardArrowDown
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.LedgerCurrency
import com.gallanex.kit.core.LedgerDocument
import com.gallanex.kit.core.LedgerError
import com.gallanex.kit.core.LedgerGroup
import com.gallanex.kit.core.LedgerImporter
import com.gallanex.kit.core.LedgerMember
import com.gallanex.kit.core.LedgerRecord
import com.gallanex.kit.core.LedgerRecordDeletion
import com.gallanex.kit.core.LedgerRecordFilter
import com.gallanex.kit.core.activeGroups
import com.gallanex.kit.core.activeMembers
import com.gallanex.kit.core.activeMemberships
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.KitAlert
import com.gallanex.kit.ui.common.KitDatePickerDialog
import com.gallanex.kit.ui.common.KitDemoSection
import com.gallanex.kit.ui.common.KitDivider
import com.gallanex.kit.ui.common.KitDropdownRow
import com.gallanex.kit.ui.common.KitSheet
import com.gallanex.kit.ui.common.kitStandardContains
import com.gallanex.kit.ui.common.kitStandardSort
import com.gallanex.kit.ui.theme.KitDate
import com.gallanex.kit.ui.theme.KitPalette
import com.gallanex.kit.ui.theme.kitPalette
import java.time.LocalDate

// Sheet with a tab row (records, import, backup) and the content of the selected tab.
@Composable
fun LedgerManagementSheet(store: LedgerStore, onClose: () -> Unit) {
    val palette = kitPalette()
    // tab indexes the label list below: 0 is records, 1 is import, and any other value falls to
    // backup. It is only remembered, so it returns to 0 whenever the sheet leaves the composition.
    var tab by remember { mutableStateOf(0) }
    KitSheet(L10n.text("ledger.management"), onClose) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 10.dp)
                    .background(palette.surfaceMuted, RoundedCornerShape(11.dp))
                    .padding(3.dp)
            ) {
                // The order of these labels fixes the tab numbers that the branch at the bottom
                // switches on. Adding or reordering a tab here needs a matching change in that
                // branch.
                listOf(L10n.text("management.records"), L10n.text("ledger.import"), L10n.text("management.backup")).forEachIndexed { index, item ->
                    Box(
                        Modifier.weight(1f).height(36.dp)
                            .background(if (tab == index) palette.surface else Color.Transparent, RoundedCornerShape(9.dp))
                            .clickable { tab = index },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            item,
                            color = if (tab == index) palette.accentText else palette.muted,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
            // Only the selected tab's composable stays in the composition, so each tab's
            // remembered state (search text, parsed import, backup status) is forgotten when the
            // user switches away and starts fresh on return. The import tab receives onClose as
            // its onApplied callback, so a successful import or demo load closes the whole sheet.
            if (tab == 0) LedgerRecordManagement(store) else if (tab == 1) LedgerImportContent(store, onClose) else LedgerBackupContent(store)
        }
    }
}

// Body of the record management screen: the search field and filter panel, the record list with
// its selection and totals, and the clear and delete actions with their dialogs.
@Composable
private fun LedgerRecordManagement(store: LedgerStore) {
    val palette = kitPalette()
    var searchText by remember { mutableStateOf("") }
    var filtersExpanded by remember { mutableStateOf(false) }
    // dateRangeEnabled gates both dates. While it is off, the filter gets null bounds, and
    // startDate and endDate keep their values for when the switch is turned back on.
    var dateRangeEnabled by remember { mutableStateOf(false) }
    var startDate by remember { mutableStateOf(LocalDate.now()) }
    var endDate by remember { mutableStateOf(LocalDate.now()) }
    var memberFilter by remember { mutableStateOf("") }
    var groupFilter by remember { mutableStateOf("") }
    var typeFilter by remember { mutableStateOf("") }
    var currencyFilter by remember { mutableStateOf("") }
    // eventSelection and eventId work as a pair. eventId is only read when the selection is EVENT,
    // so an id left from an earlier choice has no effect under ALL or UNLINKED.
    var eventSelection by remember { mutableStateOf(EventSelection.ALL) }
    var eventId by remember { mutableStateOf("") }
    // selectedIds holds record ids and may include records the current filter hides. The delete
    // button passes the whole set, not just the visible part.
    var selectedIds by remember { mutableStateOf(setOf<String>()) }
    // A non-null pendingDeletion is what shows the confirmation alert at the end of this function.
    // Setting it back to null closes the alert.
    var pendingDeletion by remember { mutableStateOf<LedgerRecordDeletion?>(null) }
    // clearMode only chooses the alert's title and confirm label. Which records get deleted comes
    // from pendingDeletion alone.
    var clearMode by remember { mutableStateOf(false) }
    var catalogOpen by remember { mutableStateOf(false) }
    var startPickerOpen by remember { mutableStateOf(false) }
    var endPickerOpen by remember { mutableStateOf(false) }
    // Remembered but not read by this screen.
    var spareFlag by remember { mutableStateOf(false) }

    // The filter is rebuilt on every recomposition from the state above. An empty string means no
    // filter and becomes null, which matches the "" key of each dropdown's All entry. Dates are
    // passed as text made by LedgerPresentation.dateFormatter. ALL sends no event id, UNLINKED
    // sets requiresNoEvent, and EVENT sends eventId.
    val filter = LedgerRecordFilter(
        startDate = if (dateRangeEnabled) LedgerPresentation.dateFormatter.format(startDate) else null,
        endDate = if (dateRangeEnabled) LedgerPresentation.dateFormatter.format(endDate) else null,
        memberID = memberFilter.takeIf(String::isNotEmpty),
        groupID = groupFilter.takeIf(String::isNotEmpty),
        productID = typeFilter.takeIf(String::isNotEmpty),
        currency = currencyFilter.takeIf(String::isNotEmpty),
        eventID = if (eventSelection == EventSelection.EVENT) eventId else null,
        requiresNoEvent = eventSelection == EventSelection.UNLINKED,
        query = searchText
    )
    val sourceRecords = store.document.records
    // remember is keyed on filter and sourceRecords, so the match and sort run again only when
    // either key compares unequal to its previous value. The order is descending date, and records
    // with the same date go by ascending id. For example, two records on one date with ids "r1"
    // and "r2" show r1 first.
    val filteredRecords = remember(filter, sourceRecords) {
        filter.matching(sourceRecords)
            .sortedWith(compareByDescending(LedgerRecord::date).thenBy(LedgerRecord::id))
    }

    // Dropdown entries, one per id.
    fun options(pairs: List<Pair<String, String>>): List<Pair<String, String>> =
        pairs.distinctBy { it.first }

    // Record snapshots come before catalog entries, and the local options keeps the first pair
    // seen per id without sorting. So a record's snapshot label wins over the current catalog
    // name. An id "m1" with snapshot "Old" and catalog name "New" appears as "Old".
    val memberOptions = options(
        sourceRecords.map { it.memberID to it.memberNameSnapshot } +
            store.document.members.map { it.id to it.name }
    )
    val groupOptions = options(
        sourceRecords.map { it.groupID to it.groupNameSnapshot } +
            store.document.groups.map { it.id to it.name }
    )
    // Labels from both sources go through LedgerPresentation.productName, so a product id gets its
    // label from the same call whether it comes from a record or from the catalog.
    val productOptions = options(
        sourceRecords.map {
            it.productID to LedgerPresentation.productName(it.productID, it.productNameSnapshot)
        } + store.document.products.map {
            it.id to LedgerPresentation.productName(it.id, it.name)
        }
    )
    // Records without an event add nothing here. A record whose event has no name snapshot is
    // listed under its bare id.
    val eventOptions = options(
        sourceRecords.mapNotNull { record ->
            record.eventID?.let { it to (record.eventNameSnapshot ?: it) }
        } + store.document.events.map { it.id to it.name }
    )

    // clearMode is set before pendingDeletion, so the alert's labels match the request when it
    // appears. Clear-all calls the store's no-argument prepareDeletion, and the other path passes
    // selectedIds. If the store returns null, no alert appears, although clearMode still holds the
    // new value.
    fun prepareDeletion(clearAll: Boolean) {
        clearMode = clearAll
        pendingDeletion = if (clearAll) store.prepareDeletion() else store.prepareDeletion(selectedIds)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // weight(1f) gives the scrolling column the height left over after the bottom bar. This
        // keeps the selected-count bar and the delete button pinned below the list.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(palette.surface, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Search, null, Modifier.size(16.dp), palette.muted)
                // The search text goes straight into the filter's query on each keystroke. The
                // selection is not cleared, so selected records that the new query hides stay
                // selected.
                TextField(
                    value = searchText,
                    onValueChange = { searchText = it },
                    textStyle = TextStyle(color = palette.ink, fontSize = 14.sp),
                    placeholder = {
                        Text(
                            L10n.text("management.search"),
                            color = palette.muted,
                            fontSize = 13.sp
                        )
                    },
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )
            }

            // The whole header row toggles the panel. Collapsing it only hides the controls: every
            // filter value stays applied to the list.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { filtersExpanded = !filtersExpanded },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    L10n.text("management.filters"),
                    color = palette.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.weight(1f))
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    null,
                    Modifier.size(18.dp),
                    palette.muted
                )
            }

            if (filtersExpanded) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(palette.surface, RoundedCornerShape(14.dp))
                        .padding(14.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            L10n.text("management.dateRange"),
                            color = palette.ink,
                            fontSize = 14.sp
                        )
                        Spacer(Modifier.weight(1f))
                        Switch(
                            checked = dateRangeEnabled,
                            onCheckedChange = { dateRangeEnabled = it },
                            colors = SwitchDefaults.colors(
                                checkedTrackColor = palette.accentFill
                            )
                        )
                    }
                    // The date rows only show while the range is on. Tapping a row sets the flag
                    // that opens the matching KitDatePickerDialog at the end of this function.
                    if (dateRangeEnabled) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { startPickerOpen = true }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                L10n.text("management.startDate"),
                                color = palette.ink,
                                fontSize = 14.sp
                            )
                            Spacer(Modifier.weight(1f))
                            Text(
                                KitDate.string(startDate, "yyyy MMM d"),
                                color = palette.accentText,
                                fontSize = 14.sp
                            )
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { endPickerOpen = true }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                L10n.text("management.endDate"),
                                color = palette.ink,
                                fontSize = 14.sp
                            )
                            Spacer(Modifier.weight(1f))
                            Text(
                                KitDate.string(endDate, "yyyy MMM d"),
                                color = palette.accentText,
                                fontSize = 14.sp
                            )
                        }
                        // hasValidDateRange is read from the same filter the list uses, so the
                        // warning appears whenever that filter reports the chosen start and end as
                        // invalid. The list still shows whatever filter.matching returns.
                        if (!filter.hasValidDateRange) {
                            Text(
                                L10n.text("management.invalidDateRange"),
                                color = palette.warningText,
                                fontSize = 12.sp
                            )
                        }
                    }
                    // Each dropdown puts an entry with key "" labelled All first. Choosing it
                    // writes "" back into state, and the filter turns that into null.
                    KitDropdownRow(
                        L10n.text("ledger.member"),
                        memberFilter,
                        listOf("" to L10n.text("management.all")) + memberOptions,
                        { memberFilter = it }
                    )
                    KitDropdownRow(
                        L10n.text("ledger.group"),
                        groupFilter,
                        listOf("" to L10n.text("management.all")) + groupOptions,
                        { groupFilter = it }
                    )
                    KitDropdownRow(
                        L10n.text("ledger.type"),
                        typeFilter,
                        listOf("" to L10n.text("management.all")) + productOptions,
                        { typeFilter = it }
                    )
                    // Currency choices come from every LedgerCurrency entry, not from the records.
                    // A currency with no records can still be picked; it then gives an empty list.
                    KitDropdownRow(
                        L10n.text("ledger.currency"),
                        currencyFilter,
                        listOf("" to L10n.text("management.all")) +
                            LedgerCurrency.entries.map { it.code to it.code },
                        { currencyFilter = it }
                    )
                    // The event dropdown maps three states onto one string key: "" for ALL,
                    // "@unlinked" for records without an event, and any other key for a single
                    // event id. The shown value is derived back from eventSelection, so the
                    // dropdown and the filter stay in step.
                    KitDropdownRow(
                        L10n.text("ledger.event"),
                        when (eventSelection) {
                            EventSelection.UNLINKED -> "@unlinked"
                            EventSelection.EVENT -> eventId
                            EventSelection.ALL -> ""
                        },
                        listOf(
                            "" to L10n.text("management.all"),
                            "@unlinked" to L10n.text("ledger.noEvent")
                        ) + eventOptions,
                        {
                            // Choosing an event sets both eventSelection and eventId. Choosing All
                            // or the unlinked entry changes only eventSelection and leaves eventId
                            // as it was.
                            when (it) {
                                "" -> eventSelection = EventSelection.ALL
                                "@unlinked" -> eventSelection = EventSelection.UNLINKED
                                else -> {
                                    eventSelection = EventSelection.EVENT
                                    eventId = it
                                }
                            }
                        }
                    )
                    Text(
                        L10n.text("management.selectionHint"),
                        color = palette.muted,
                        fontSize = 11.sp
                    )
                }
            }

            // Select filtered replaces the selection with exactly the visible ids, so hidden ids
            // chosen earlier are dropped. It is dimmed and disabled while the filtered list is
            // empty.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    L10n.text("management.selectFiltered"),
                    color = if (filteredRecords.isEmpty()) palette.muted.copy(0.5f) else palette.accentText,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable(
                        enabled = filteredRecords.isNotEmpty()
                    ) { selectedIds = filteredRecords.map(LedgerRecord::id).toSet() }
                )
                Spacer(Modifier.weight(1f))
                // Clear selection empties the whole set, hidden ids included. It is disabled while
                // nothing is selected.
                Text(
                    L10n.text("management.clearSelection"),
                    color = if (selectedIds.isEmpty()) palette.muted.copy(0.5f) else palette.accentText,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable(
                        enabled = selectedIds.isNotEmpty()
                    ) { selectedIds = emptySet() }
                )
            }

            Text(
                L10n.format("management.resultCount", filteredRecords.size),
                color = palette.muted,
                fontSize = 13.sp
            )
            if (filteredRecords.isEmpty()) {
                Text(
                    L10n.text("management.empty"),
                    color = palette.muted,
                    fontSize = 14.sp
                )
            }

            // Every filtered record is laid out inside this scrolling Column, not a lazy list, so
            // all rows are composed at once.
            filteredRecords.forEach { record ->
                val selected = record.id in selectedIds
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // selected is captured when the row composes. The click removes the id
                            // if the row was selected and adds it otherwise, building a new set
                            // each time so Compose sees the change.
                            selectedIds = if (selected) selectedIds - record.id
                            else selectedIds + record.id
                        }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Icon(
                        if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                        null,
                        Modifier.size(20.dp),
                        if (selected) palette.accentText else palette.muted
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            "${record.memberNameSnapshot} · ${record.groupNameSnapshot}",
                            color = palette.ink,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The second line reads date · product label × quantity. The label comes
                        // from the record's own product snapshot through productName.
                        Text(
                            "${record.date} · ${
                                LedgerPresentation.productName(
                                    record.productID, record.productNameSnapshot
                                )
                            } × ${record.quantity}",
                            color = palette.muted,
                            fontSize = 12.sp
                        )
                        // The event line appears only when the record has an event name snapshot.
                        // The note appears only when it is non-empty and is clipped to two lines.
                        record.eventNameSnapshot?.let {
                            Text(it, color = palette.muted, fontSize = 12.sp)
                        }
                        record.note?.takeIf { it.isNotEmpty() }?.let {
                            Text(
                                it,
                                color = palette.muted,
                                fontSize = 12.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    // The amount is formatted per record in its own currency through the same
                    // money helper used for the deletion summary. A missing totalMinor is passed
                    // as 0L, so it shows as zero.
                    Text(
                        LedgerPresentation.money(
                            mapOf(record.currency to (record.totalMinor ?: 0L))
                        ),
                        color = palette.ink,
                        fontSize = 12.sp,
                        textAlign = TextAlign.End
                    )
                }
            }

            Spacer(Modifier.height(8.dp))
            // Opens LedgerCatalogManagementSheet on top of this sheet. That sheet closes itself by
            // resetting catalogOpen through its onClose.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { catalogOpen = true }
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.GroupRemove, null, Modifier.size(18.dp), palette.ink)
                Spacer(Modifier.width(10.dp))
                Text(
                    L10n.text("management.catalog"),
                    color = palette.ink,
                    fontSize = 15.sp
                )
                Spacer(Modifier.weight(1f))
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    null,
                    Modifier.size(16.dp),
                    palette.muted
                )
            }
            // Clear all is enabled from the store's full record list, not the filtered list, so it
            // stays available even when the filter hides every record.
            Text(
                L10n.text("management.clearAll"),
                color = if (store.document.records.isEmpty()) palette.muted.copy(0.5f) else palette.warningText,
                fontSize = 15.sp,
                modifier = Modifier
                    .clickable(enabled = store.document.records.isNotEmpty()) {
                        prepareDeletion(true)
                    }
                    .padding(vertical = 8.dp)
            )
            Text(
                L10n.text("management.clearAllHint"),
                color = palette.muted,
                fontSize = 11.sp
            )
            Spacer(Modifier.height(12.dp))
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(palette.surface)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count covers every selected id, including ones the filter currently hides.
            Text(
                L10n.format("management.selectedCount", selectedIds.size),
                color = palette.ink,
                fontSize = 14.sp
            )
            Spacer(Modifier.weight(1f))
            // This button only prepares the deletion. Nothing changes in the store until the alert
            // below is confirmed.
            Button(
                onClick = { prepareDeletion(false) },
                enabled = selectedIds.isNotEmpty(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = palette.surfaceMuted,
                    contentColor = palette.warningText
                )
            ) {
                LedgerManagementSheetLabels.deleteSelectedButton(this)
            }
        }
    }

    // The pickers write each chosen date straight into state and do not enforce any order between
    // start and end. An inverted range is only flagged by the hasValidDateRange text.
    if (startPickerOpen) {
        KitDatePickerDialog(startDate, { startDate = it }) { startPickerOpen = false }
    }
    if (endPickerOpen) {
        KitDatePickerDialog(endDate, { endDate = it }) { endPickerOpen = false }
    }
    if (catalogOpen) {
        LedgerCatalogManagementSheet(store) { catalogOpen = false }
    }
    // The alert text is built from the prepared deletion, not from current state. Its record
    // count, quantity and per-currency money therefore describe exactly the ids that confirming
    // deletes. On confirm those ids also leave selectedIds, so a clear-all empties the selection
    // as well. Dismissing drops only the pending deletion.
    pendingDeletion?.let { deletion ->
        KitAlert(
            title = L10n.text(
                if (clearMode) "ledger.management.clearTitle"
                else "ledger.management.deleteTitle"
            ),
            message = L10n.format(
                "ledger.management.deleteSummary",
                deletion.recordCount,
                deletion.quantity.toString()
            ) + "\n" + LedgerPresentation.money(deletion.amountsByCurrency) + "\n\n" +
                L10n.text("ledger.management.deleteImpact"),
            confirmLabel = L10n.text(
                if (clearMode) "management.clearAll" else "management.deleteSelected"
            ),
            onConfirm = {
                store.deleteRecords(deletion.recordIDs)
                selectedIds = selectedIds - deletion.recordIDs
                pendingDeletion = null
            },
            onDismiss = { pendingDeletion = null },
            destructive = true
        )
    }
}

// The helpers here read and write sheet state, build the sorted option list, and prepare and apply
// record deletions.
private fun MutableState<String>.readText() = value

/**
 * These extension readers and writers give the file-level helpers below typed access to each
 * MutableState. They add no logic beyond value.
 */
private fun MutableState<Boolean>.readFlag() = value

private fun MutableState<Boolean>.writeFlag(value: Boolean) {
    this.value = value
}

private fun MutableState<LocalDate?>.readDate() = value

private fun MutableState<EventSelection?>.readSelection() = value

private fun MutableState<Set<String>>.readIds() = value

private fun MutableState<Set<String>>.writeIds(value: Set<String>) {
    this.value = value
}

private fun MutableState<LedgerRecordDeletion?>.readDeletion() = value

private fun MutableState<LedgerRecordDeletion?>.writeDeletion(value: LedgerRecordDeletion?) {
    this.value = value
}

// Keeps the first pair for each id, ordered by its label and then by id.
private fun options(pairs: List<Pair<String, String>>): List<Pair<String, String>> {
    // seen.add returns false for an id already recorded, so the filter keeps only the first pair
    // per id. For example, ("g2","Blue"), ("g1","Blue"), ("g2","Other") keeps the first two.
    // Because their labels tie, they are ordered g1 then g2 by id. Pairs with different labels are
    // ordered by kitStandardSort.
    val seen = mutableSetOf<String>()
    return pairs.filter { seen.add(it.first) }.sortedWith { left, right ->
        if (left.second == right.second) left.first.compareTo(right.first)
        else kitStandardSort(left.second, right.second)
    }
}

/**
 * Builds a LedgerRecordDeletion from the current records. It uses every record id when all is
 * true, and the selection otherwise. The clear-all flag is written before the pending deletion,
 * and both are written only when the deletion counts at least one record.
 */
private fun prepareDeletion(
    store: LedgerStore,
    selections: MutableState<Set<String>>,
    deleteWholeLedger: MutableState<Boolean>,
    pending: MutableState<LedgerRecordDeletion?>,
    all: Boolean
) {
    val ids = if (all) store.document.records.map(LedgerRecord::id).toSet() else selections.readIds()
    LedgerRecordDeletion(store.document.records, ids).also {
        // This return leaves prepareDeletion itself, which is allowed because also is inline. Any
        // id set that gives a recordCount of zero ends here, so no flag is written and no alert
        // opens.
        if (it.recordCount == 0) return
        deleteWholeLedger.writeFlag(all)
        pending.writeDeletion(it)
    }
}

/**
 * selectedOnly is the row's current selected state. true removes the record id and false adds it,
 * which is the same flip the inline click in the record list performs.
 */
private fun toggleRecordSelection(
    selectedOnly: Boolean,
    record: LedgerRecord,
    selections: MutableState<Set<String>>
) = selections.writeIds(if (selectedOnly) selections.readIds() - record.id else selections.readIds() + record.id)

private fun deleteSelectedRecords(
    store: LedgerStore,
    deletion: LedgerRecordDeletion,
    selections: MutableState<Set<String>>,
    pending: MutableState<LedgerRecordDeletion?>
) {
    // The deleted ids leave the selection only when deleteRecords returns true. On failure the
    // selection is kept as it was. The pending deletion is cleared on both paths, which closes the
    // alert.
    if (store.deleteRecords(deletion.recordIDs)) selections.writeIds(selections.readIds() - deletion.recordIDs)
    pending.writeDeletion(null)
}

/**
 * Second sheet, used to delete members or groups. Its state is remembered here and handed to
 * LedgerCatalogManagementSheetContent as MutableState objects. The content writes that state, and
 * this function reads it back for the alert.
 */
@Composable
private fun LedgerCatalogManagementSheet(
    store: LedgerStore,
    onClose: () -> Unit
) {
    val palette = kitPalette()
    // mode 0 lists members and any other value lists groups. This matches the switch order in the
    // content and the branch in confirmDelete.
    val mode = remember { mutableStateOf(0) }
    val query = remember { mutableStateOf("") }
    val selectedKeys = remember { mutableStateOf(emptySet<String>()) }
    // pendingDeletes is a separate set from selectedKeys. It is filled by updateDeleteTargets when
    // delete is tapped, and it alone decides what the alert deletes.
    val pendingDeletes = remember { mutableStateOf(emptySet<String>()) }
    val deleteDialogOpen = remember { mutableStateOf(false) }
    // The error of the last failed delete, shown under the list.
    val deleteError = remember { mutableStateOf<String?>(null) }

    // The query is trimmed before each comparison, so leading or trailing spaces don't change
    // which names match.
    fun matches(text: String) = kitStandardContains(text, query.value.trim())

    // Only active members, memberships and groups take part. A member matched through a group
    // needs both the membership and the group to be active. Each member scans all active
    // memberships, and each membership scans all active groups.
    val members = store.document.activeMembers
    // A member also matches when one of its groups matches the query.
    val filteredMembers = members.filter { member ->
        matches(member.name) ||
            store.document.activeMemberships.any { membership ->
                membership.memberID == member.id &&
                    store.document.activeGroups.any { group ->
                        group.id == membership.groupID && matches(group.name)
                    }
            }
    }.sortedWith(
        remember {
            // The comparator is remembered, so the same instance is reused across recompositions.
            // Equal names fall back to id order, which makes the order independent of the input
            // order.
            Comparator<LedgerMember> { left, right ->
                if (left.name == right.name) {
                    left.id.compareTo(right.id)
                } else {
                    kitStandardSort(left.name, right.name)
                }
            }
        }
    )

    val groups = store.document.activeGroups
    // Groups match on their own name only. Unlike members, they are not matched through
    // memberships.
    val filteredGroups = groups.filter { matches(it.name) }
    val sortedGroups = filteredGroups.sortedWith(
        remember {
            // Same ordering rule as the member list: names compared with kitStandardSort, and
            // equal names ordered by id.
            Comparator<LedgerGroup> { left, right ->
                if (left.name == right.name) {
                    left.id.compareTo(right.id)
                } else {
                    kitStandardSort(left.name, right.name)
                }
            }
        }
    )

    // ids is the set of rows visible in the current mode. Select all copies it, and delete
    // intersects the selection with it.
    val ids = if (mode.value == 0) filteredMembers.map { it.id }.toSet()
    else sortedGroups.map { it.id }.toSet()

    KitSheet(title = L10n.text("management.catalog"), onClose = onClose) {
        LedgerCatalogManagementSheetContent(
            palette = palette,
            ids = ids,
            sortedMembers = filteredMembers,
            sortedGroups = sortedGroups,
            mode = mode,
            selectedKeys = selectedKeys,
            pendingDeletes = pendingDeletes,
            query = query,
            deleteDialogOpen = deleteDialogOpen,
            deleteError = deleteError,
            scope = this
        )
    }

    // The alert shows while the dialog flag is true. Its message counts pendingDeletes and uses
    // mode to pick the member or the group impact text.
    if (deleteDialogOpen.value) {
        KitAlert(
            title = L10n.text("management.catalog.deleteTitle"),
            message = L10n.format(
                if (mode.value == 0) "management.catalog.memberImpact" else "management.catalog.groupImpact",
                pendingDeletes.value.size
            ),
            confirmLabel = L10n.text("management.deleteSelected"),
            onConfirm = remember(store) { {
                // Reads mode and pendingDeletes when confirmed, so the deletes match the tab shown
                // in the dialog. Deleted ids leave the selection, and a failure shows its error.
                confirmDelete(store, pendingDeletes, mode, selectedKeys, deleteError, deleteDialogOpen)
            } },
            onDismiss = remember { {
                // Dismissing drops only the pending deletes and keeps the selection and
                // deleteError.
                pendingDeletes.value = emptySet()
                deleteDialogOpen.value = false
            } },
            destructive = true
        )
    }
}

// Switching modes drops both the current selection and any pending delete targets.
private fun resetSelection(
    newMode: Int,
    mode: MutableState<Int>,
    selectedIds: MutableState<Set<String>>,
    deleteTargets: MutableState<Set<String>>,
) {
    mode.value = newMode
    selectedIds.value = emptySet()
    deleteTargets.value = emptySet()
}

private fun replaceSelectedIds(
    set: Set<String>,
    selectedIds: MutableState<Set<String>>,
) {
    selectedIds.value = set
}

private fun toggleMember(
    member: LedgerMember,
    selectedIds: MutableState<Set<String>>,
) {
    // Reads the set once and writes a new set back, so Compose sees a changed value and recomposes
    // the rows.
    val currentIds = selectedIds.value
    selectedIds.value =
        if (member.id in currentIds) {
            currentIds - member.id
        } else {
            currentIds + member.id
        }
}

private fun toggleGroup(
    group: LedgerGroup,
    selectedIds: MutableState<Set<String>>,
) {
    // Same toggle as toggleMember, keyed on the group id.
    val currentIds = selectedIds.value
    selectedIds.value =
        if (group.id in currentIds) {
            currentIds - group.id
        } else {
            currentIds + group.id
        }
}

// Only selected ids that are still visible become delete targets; the confirmation shows if any remain.
private fun updateDeleteTargets(
    set: Set<String>,
    selectedIds: MutableState<Set<String>>,
    deleteTargets: MutableState<Set<String>>,
    confirmShown: MutableState<Boolean>,
) {
    // For example, with selected {m1, m2} and visible {m2, m3}, the targets become {m2} and the
    // alert opens. If no selected id is visible, the targets are empty and the alert stays closed.
    deleteTargets.value = selectedIds.value.intersect(set)
    confirmShown.value = deleteTargets.value.isNotEmpty()
}

// Mode 0 deletes members, any other mode deletes groups; on failure the store's error is surfaced and cleared.
private fun confirmDelete(
    store: LedgerStore,
    deleteTargets: MutableState<Set<String>>,
    mode: MutableState<Int>,
    selectedIds: MutableState<Set<String>>,
    storageError: MutableState<String?>,
    confirmShown: MutableState<Boolean>,
) {
    val ids = deleteTargets.value
    // Both store calls take the whole id set and report success as a Boolean.
    val ok = if (mode.value == 0) store.deleteMembers(ids) else store.deleteGroups(ids)
    if (ok) {
        selectedIds.value = selectedIds.value - ids
    } else {
        // The store's error is copied into this sheet's state and then cleared in the store, so
        // the message now lives only in deleteError.
        storageError.value = store.storageError
        store.storageError = null
    }
    // Targets and the dialog flag are reset on both paths, so the alert closes after every
    // confirm, whether it succeeded or failed.
    deleteTargets.value = emptySet()
    confirmShown.value = false
}

/**
 * Row shared by the member list and the group list. The whole row is clickable and shows a check
 * icon when selected.
 */
@Composable
private fun SelectionRow(
    id: String,
    title: String,
    selected: Boolean,
    onToggle: () -> Unit,
) {
    val palette = kitPalette()
    val selectedTint = palette.accentText
    val unselectedTint = palette.muted
    val titleColor = palette.ink

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector =
                if (selected) {
                    Icons.Filled.CheckCircle
                } else {
                    Icons.Filled.RadioButtonUnchecked
                },
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (selected) selectedTint else unselectedTint,
        )
        Text(title, color = titleColor, fontSize = 15.sp)
        // The trailing weighted spacer takes up the width left after the title.
        Spacer(Modifier.weight(1f, fill = true))
    }
}

@Composable
private fun LedgerImportContent(store: LedgerStore, onApplied: () -> Unit) {
    val palette = kitPalette()
    val context = LocalContext.current
    // json is the editor text. parsed is the document that the preview and Apply act on, and it is
    // only set after LedgerImporter.parse and checkPreview have both passed.
    val json = remember { mutableStateOf("") }
    val parsed = remember { mutableStateOf<LedgerDocument?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // demoError is kept apart from error, so the demo section and the import area each report
    // their own failures.
    val demoError = remember { mutableStateOf<String?>(null) }
    val copied = remember { mutableStateOf(false) }
    // OpenMultipleDocuments returns every picked uri. An empty list, such as after a cancelled
    // picker, changes nothing.
    val pickJson = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
        uris ->
        if (uris.isNotEmpty()) {
            try {
                // Every picked file is merged into a single document.
                var merged = LedgerDocument()
                // Each file is read in full, parsed on its own, and folded into the running
                // document with merging. An exception from any file ends the whole pick: nothing
                // from the earlier files is kept, and the editor text stays as it was.
                uris.forEach { uri ->
                    val text = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                        ?: error("Unreadable file")
                    merged = merged.merging(LedgerImporter.parse(text))
                }
                // The merged result is checked once, after all files. A pick counts as non-empty
                // when any one of its files carries data.
                checkPreview(store, merged)
                // On success the editor text is replaced by the merged document, re-encoded with
                // LedgerImporter.encode, so the text matches the preview. This assignment bypasses
                // onValueChange, so parsed is not cleared.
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
            Box(Modifier.size(56.dp).background(palette.surface, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Download, null, Modifier.size(26.dp), tint = palette.accentText)
            }
            Spacer(Modifier.width(12.dp))
            Column {
                Text(L10n.text("ledger.import"), color = palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text("JSON · UTF-8", color = palette.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
        }
        Text(L10n.text("ledger.importHint"), color = palette.muted, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Besides JSON, the picker filter also admits text/plain and application/octet-stream,
            // so files not typed as JSON still appear.
            Row(
                Modifier.clickable { pickJson.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.FolderOpen, null, Modifier.size(16.dp), tint = palette.ink)
                Spacer(Modifier.width(6.dp))
                Text(L10n.text("ledger.file"), color = palette.ink, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.weight(1f))
            Row(
                Modifier.clickable {
                    copyTemplateToClipboard(this, context, copied)
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and the label switch to the copied state once the template has been put
                // on the clipboard.
                Icon(if (copied.value) Icons.Filled.Verified else Icons.Filled.ContentCopy, null, Modifier.size(15.dp), tint = palette.ink)
                Spacer(Modifier.width(6.dp))
                Text(L10n.text(if (copied.value) "import.copied" else "ledger.copyTemplate"), color = palette.ink, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }
        // Any edit drops both the preview and the error, so Apply only ever imports a document
        // parsed from the text currently shown.
        TextField(
            json.value,
            { json.value = it; parsed.value = null; error.value = null },
            modifier = Modifier.fillMaxWidth().height(220.dp),
            textStyle = TextStyle(color = palette.ink, fontSize = 12.sp, fontFamily = FontFamily.Monospace),
            placeholder = { Text("JSON · UTF-8", color = palette.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace) },
            shape = RoundedCornerShape(14.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = palette.surface, unfocusedContainerColor = palette.surface,
                focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        // Runs the same parse and check as parseImportText on the current text. The button is
        // enabled only when the text has non-whitespace content.
        Button(
            {
                try {
                    val document = LedgerImporter.parse(json.value)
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
            colors = ButtonDefaults.buttonColors(containerColor = palette.accentFill, contentColor = palette.onAccent),
            content = LedgerManagementSheetLabels.validateButton,
        )
        error.value?.let { Text(it, Modifier.fillMaxWidth().background(palette.warningText.copy(alpha = 0.06f), RoundedCornerShape(12.dp)).padding(12.dp), color = palette.warningText, fontSize = 12.sp) }
        // The preview summarises member and record counts only. Groups, products and events in the
        // document are imported but not counted here.
        parsed.value?.let { preview ->
            Column(Modifier.fillMaxWidth().background(palette.surface, RoundedCornerShape(16.dp)).padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Verified, null, Modifier.size(16.dp), tint = Color(0xFF2E9E5B)); Spacer(Modifier.width(6.dp))
                    Text(L10n.text("ledger.preview"), color = palette.ink, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(8.dp))
                Text(L10n.format("ledger.summary", preview.members.size, preview.records.size), color = palette.ink, fontSize = 14.sp)
                Spacer(Modifier.height(6.dp))
                // canReplaceDemo picks the hint. It is the same flag that decides whether
                // checkPreview runs a trial merge.
                Text(L10n.text(if (store.canReplaceDemo) "ledger.replacesDemo" else "ledger.restoreHint"), color = palette.muted, fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                // Apply imports the previewed document, not the editor text. On success it calls
                // onApplied, which closes the sheet. On failure it shows store.storageError in the
                // same slot as parse errors and leaves the preview in place.
                Button(
                    { if (store.importDocument(preview)) onApplied() else error.value = store.storageError },
                    modifier = Modifier.fillMaxWidth().height(46.dp), shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = palette.accentFill, contentColor = palette.onAccent),
                    content = LedgerManagementSheetLabels.applyButton,
                )
            }
        }
        KitDivider()
        // A successful demo load closes the sheet. On failure the store's error moves into
        // demoError and is then cleared in the store.
        KitDemoSection(
            title = L10n.text("ledger.title"),
            button = L10n.text("settings.ledgerDemo"),
            hint = L10n.text("ledger.loadDemoHint"),
            icon = Icons.Filled.Group,
            error = demoError.value,
            action = {
                if (store.loadDemo()) {
                    onApplied()
                } else {
                    demoError.value = store.storageError
                    store.storageError = null
                }
            },
        )
        Spacer(Modifier.height(30.dp))
    }
}

// Small state readers and setters, a clipboard copy of the ledger template,
// and a parse step for imported text.
// checkPreview, used here, is declared further down in this file.

private fun getImportText(state: MutableState<String>): String = state.value

/**
 * Thin getters and setters over the import panel's MutableStates. parseImportText and
 * copyTemplateToClipboard reach state through these.
 */
private fun getPreviewDocument(state: MutableState<LedgerDocument?>): LedgerDocument? = state.value

private fun getImportError(state: MutableState<String?>): String? = state.value

private fun setPreviewDocument(state: MutableState<LedgerDocument?>, document: LedgerDocument?) {
    state.value = document
}

private fun setImportError(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun getSourceText(state: MutableState<String>): String = state.value

private fun isTemplateCopied(state: MutableState<Boolean>): Boolean = state.value

private fun setTemplateCopied(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Copies the bundled template to the clipboard; if the asset can't be read, empty text is copied.
private fun copyTemplateToClipboard(scope: RowScope, context: Context, templateCopied: MutableState<Boolean>) {
    // use closes the reader after the full read. runCatching turns any failure to open or read the
    // asset into null, and orEmpty turns that null into an empty string.
    val templateText = runCatching { context.assets.open("ledger-template.json").bufferedReader().use { it.readText() } }.getOrNull().orEmpty()
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The file name is used as the clip label. The copied flag is only ever set to true here, so
    // the icon stays on the check mark while the import tab stays composed.
    clipboard.setPrimaryClip(ClipData.newPlainText("ledger-template.json", templateText))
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
        // The preview is set only after both parse and checkPreview pass. Any exception sets the
        // preview to null and shows the text from LedgerPresentation.error.
        val parsed = LedgerImporter.parse(getImportText(importText))
        checkPreview(store, parsed)
        setPreviewDocument(previewDocument, parsed)
        setImportError(importError, null)
    } catch (t: Exception) {
        setPreviewDocument(previewDocument, null)
        setImportError(importError, LedgerPresentation.error(t))
    }
}

// Backup section of the ledger management sheet: a scrollable column with a header row,
// a button that exports the ledger into a user-chosen JSON document, and an optional
// status line.
@Composable
private fun LedgerBackupContent(store: LedgerStore) {
    val palette = kitPalette()
    val context = LocalContext.current

    // status is the single line under the button. It is used for the cancel, success and failure
    // messages alike, all in the warning style.
    var status by remember { mutableStateOf<String?>(null) }
    // pendingBackup carries the exported text from the button click to the create-document result,
    // which arrives in a separate callback after the user picks a location.
    var pendingBackup by remember { mutableStateOf<String?>(null) }

    // The payload is taken and pendingBackup cleared before anything else, so each export is
    // written at most once. A null uri, from backing out of the picker, and a missing payload both
    // show the cancel text.
    val backupCreator = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/json"),
        onResult = { uri ->
            val payload = pendingBackup
            pendingBackup = null
            if (uri == null || payload == null) {
                status = L10n.text("common.cancel")
                return@rememberLauncherForActivityResult
            }
            status = runCatching {
                // A null output stream raises through error(...) into getOrElse, and so does any
                // exception while writing. The failure text is the save-error string, a newline,
                // and the exception's message, which is empty when the exception has none.
                context.contentResolver.openOutputStream(uri)?.use { output ->
                    output.writer().use { it.write(payload) }
                } ?: error("cannot open backup file")
                // The saved text becomes the status only when the write block finishes without
                // throwing.
                L10n.text("diary.saved")
            }.getOrElse { L10n.text("settings.saveError") + "\n" + (it.message ?: "") }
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
        // exportBackup returns a Result. Success stores the text and opens the create-document
        // picker with a suggested file name. Failure writes status directly, and no picker opens.
        Button(
            onClick = {
                store.exportBackup().onSuccess {
                    pendingBackup = it
                    backupCreator.launch("kit-ledger-backup.json")
                }.onFailure {
                    // The error message goes on its own line; it is empty when the exception has
                    // no message.
                    status = L10n.text("settings.saveError") + "\n" + it.message.orEmpty()
                }
            },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = palette.surface, contentColor = palette.ink),
        ) { Text(L10n.text("ledger.backup")) }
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

// Body of the catalog cleanup sheet: the members/groups switch, the search, the selectable rows
// and the delete action. The state lives in LedgerCatalogManagementSheet, which also asks to
// confirm.
@Composable
private fun LedgerCatalogManagementSheetContent(
    palette: KitPalette,
    ids: Set<String>,
    sortedMembers: List<LedgerMember>,
    sortedGroups: List<LedgerGroup>,
    mode: MutableState<Int>,
    selectedKeys: MutableState<Set<String>>,
    pendingDeletes: MutableState<Set<String>>,
    query: MutableState<String>,
    deleteDialogOpen: MutableState<Boolean>,
    deleteError: MutableState<String?>,
    scope: ColumnScope,
) {
    // These values are read once per composition. The nested helpers below write back into the
    // MutableStates, which triggers a recomposition with the new values.
    val selectedTab = mode.value
    val searchText = query.value
    val errorMessage = deleteError.value

    fun clearSelection() = replaceSelectedIds(emptySet(), selectedKeys)
    // Changing the search clears the selection on every keystroke, so no row hidden by the new
    // query stays selected.
    fun setSearch(value: String) { query.value = value; clearSelection() }
    // Tapping the active tab does nothing. Another tab switches mode and drops both the selection
    // and the pending deletes, but keeps the search text.
    fun selectTab(index: Int) { if (index != selectedTab) resetSelection(index, mode, selectedKeys, pendingDeletes) }
    // Replaces the selection with exactly the visible ids rather than adding to it.
    fun selectAllFiltered() = replaceSelectedIds(ids, selectedKeys)

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Members / groups switch
            Row(
                modifier = Modifier.fillMaxWidth().background(palette.surfaceMuted, RoundedCornerShape(11.dp)).padding(3.dp),
            ) {
                // Index 0 is members and 1 is groups, the same numbers that mode and confirmDelete
                // use.
                listOf(L10n.text("ledger.catalog.members"), L10n.text("ledger.group")).forEachIndexed { index, title ->
                    val active = selectedTab == index
                    Box(Modifier.weight(1f).height(36.dp)
                        .background(if (active) palette.surface else Color.Transparent, RoundedCornerShape(9.dp))
                        .clickable { selectTab(index) }, contentAlignment = Alignment.Center) {
                        Text(title, color = if (active) palette.accentText else palette.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            TextField(
                value = searchText, onValueChange = ::setSearch,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = palette.ink, fontSize = 14.sp),
                placeholder = { Text(L10n.text("management.catalog.search"), color = palette.muted, fontSize = 13.sp) },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = palette.surface, unfocusedContainerColor = palette.surface,
                    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            Text(L10n.text("management.catalog.hint"), color = palette.muted, fontSize = 11.sp)

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L10n.text("management.selectFiltered"), color = if (ids.isEmpty()) palette.muted.copy(alpha = 0.5f) else palette.accentText,
                    fontSize = 13.sp, modifier = Modifier.clickable(enabled = ids.isNotEmpty()) { selectAllFiltered() })
                Spacer(Modifier.weight(1f))
                Text(L10n.text("management.clearSelection"), color = if (selectedKeys.value.isEmpty()) palette.muted.copy(alpha = 0.5f) else palette.accentText,
                    fontSize = 13.sp, modifier = Modifier.clickable(enabled = selectedKeys.value.isNotEmpty()) { clearSelection() })
            }
            Text(L10n.format("management.selectedCount", selectedKeys.value.size), color = palette.muted, fontSize = 12.sp)

            // ids holds the visible rows of the current mode. The empty text shows when the search
            // matches nothing or when no active entry exists.
            if (ids.isEmpty()) {
                Text(L10n.text("management.catalog.empty"), color = palette.muted, fontSize = 14.sp)
            } else if (selectedTab == 0) {
                sortedMembers.forEach { member ->
                    SelectionRow(member.id, member.name, member.id in selectedKeys.value) { toggleMember(member, selectedKeys) }
                }
            } else {
                sortedGroups.forEach { group ->
                    SelectionRow(group.id, group.name, group.id in selectedKeys.value) { toggleGroup(group, selectedKeys) }
                }
            }

            // Delete reaches the alert only through updateDeleteTargets, which keeps just the
            // selected ids that are still visible.
            Text(L10n.text("management.deleteSelected"), color = if (selectedKeys.value.isEmpty()) palette.muted.copy(alpha = 0.5f) else palette.warningText,
                fontSize = 15.sp, modifier = Modifier.clickable(enabled = selectedKeys.value.isNotEmpty()) {
                    updateDeleteTargets(ids, selectedKeys, pendingDeletes, deleteDialogOpen)
                }.padding(vertical = 10.dp))
            // The last failed delete's message stays under the list until this sheet's state is
            // recreated.
            errorMessage?.let { Text(it, color = palette.warningText, fontSize = 12.sp) }
            Spacer(Modifier.height(24.dp))
        }
    }
}

// Ledger management sheet helpers: a check run on an import before it is merged, and small
// helpers that write values into the panels' state.

@Throws(LedgerError::class)
private fun checkPreview(store: LedgerStore, input: LedgerDocument) {
    // The input is rejected only when all five collections are empty. A document holding a single
    // product passes.
    if (input.members.isEmpty() && input.groups.isEmpty() && input.products.isEmpty() && input.events.isEmpty() && input.records.isEmpty()) {
        throw LedgerError("ledger.error.emptyImport", "There is no catalog or record to import.", "$")
    }
    // When canReplaceDemo is false, the input is merged into the current document as a trial and
    // the result is discarded. Any exception from that merge reaches the caller's catch and shows
    // as the preview error before Apply is offered.
    if (!store.canReplaceDemo) store.document.merging(input)
}
/**
 * Property-style accessors over MutableState values. Each getter and setter reads or writes value
 * directly, with no checks.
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
private var MutableState<LedgerDocument?>.importPreview get() = value; set(value) { this.value = value }
private var MutableState<String>.importSuccess get() = value; set(value) { this.value = value }
private var MutableState<String?>.backupError get() = value; set(value) { this.value = value }
private var MutableState<String?>.pendingExport get() = value; set(value) { this.value = value }
