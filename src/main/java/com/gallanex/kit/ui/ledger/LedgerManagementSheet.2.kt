package com.gallanex.kit.ui.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.GroupRemove
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallanex.kit.core.LedgerCurrency
import com.gallanex.kit.core.LedgerRecord
import com.gallanex.kit.core.LedgerRecordDeletion
import com.gallanex.kit.core.LedgerRecordFilter
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.KitAlert
import com.gallanex.kit.ui.common.KitDatePickerDialog
import com.gallanex.kit.ui.common.KitDropdownRow
import com.gallanex.kit.ui.theme.KitDate
import com.gallanex.kit.ui.theme.kitPalette
import java.time.LocalDate

// Body of the record management screen: the search field and filter panel, the record list with
// its selection and totals, and the clear and delete actions with their dialogs.
@Composable
private fun LedgerRecordManagement(store: LedgerStore) {
    val palette = kitPalette()
    var searchText by remember { mutableStateOf("") }
    var filtersExpanded by remember { mutableStateOf(false) }
    var dateRangeEnabled by remember { mutableStateOf(false) }
    // Both dates start as today, so turning the range on first selects the single current day.
    var startDate by remember { mutableStateOf(LocalDate.now()) }
    var endDate by remember { mutableStateOf(LocalDate.now()) }
    // The four text filters use "" for All, which matches the first dropdown entry added below.
    var memberFilter by remember { mutableStateOf("") }
    var groupFilter by remember { mutableStateOf("") }
    var typeFilter by remember { mutableStateOf("") }
    var currencyFilter by remember { mutableStateOf("") }
    var eventSelection by remember { mutableStateOf(EventSelection.ALL) }
    // Read only while eventSelection is EVENT.
    var eventId by remember { mutableStateOf("") }
    var selectedIds by remember { mutableStateOf(setOf<String>()) }
    var pendingDeletion by remember { mutableStateOf<LedgerRecordDeletion?>(null) }
    var clearMode by remember { mutableStateOf(false) }
    var catalogOpen by remember { mutableStateOf(false) }
    var startPickerOpen by remember { mutableStateOf(false) }
    var endPickerOpen by remember { mutableStateOf(false) }
    // Remembered but not read by this screen.
    var spareFlag by remember { mutableStateOf(false) }

    // An empty dropdown key means "All" and becomes null here, so that field adds no constraint.
    // The dates reach the filter only while the range switch is on, and the picked dates are kept
    // while it is off. eventID is passed only for EVENT, and UNLINKED is passed as requiresNoEvent
    // instead.
    val filter = LedgerRecordFilter(
        startDate = if (dateRangeEnabled) LedgerPresentation.calendar.format(startDate) else null,
        endDate = if (dateRangeEnabled) LedgerPresentation.calendar.format(endDate) else null,
        memberID = memberFilter.takeIf(String::isNotEmpty),
        groupID = groupFilter.takeIf(String::isNotEmpty),
        productID = typeFilter.takeIf(String::isNotEmpty),
        currencyCode = currencyFilter.takeIf(String::isNotEmpty),
        eventID = if (eventSelection == EventSelection.EVENT) eventId else null,
        requiresNoEvent = eventSelection == EventSelection.UNLINKED,
        searchText = searchText
    )
    // Read straight from the store document on each recomposition. It is also the second cache key
    // below.
    val sourceRecords = store.document.records
    // The list is cached on the filter and the store's record list, so it is recomputed only when
    // one of them compares unequal to the previous value. It sorts newest date first, and ties on
    // the same date fall back to ascending id so the order stays fixed between recompositions.
    val filteredRecords = remember(filter, sourceRecords) {
        filter.matching(sourceRecords)
            .sortedWith(compareByDescending(LedgerRecord::date).thenBy(LedgerRecord::id))
    }

    // Dropdown entries, one per id.
    fun options(pairs: List<Pair<String, String>>): List<Pair<String, String>> =
        pairs.distinctBy { it.first }

    // Record snapshots come before the catalog, so distinctBy keeps the first name seen for an id.
    // If a record says "m1" to "Aki" and the catalog says "m1" to "Akiko", the entry shows "Aki".
    // Ids that appear only in old records still get an entry.
    val memberOptions = options(
        sourceRecords.map { it.memberID to it.memberNameSnapshot } +
            store.document.members.map { it.id to it.name }
    )
    val groupOptions = options(
        sourceRecords.map { it.groupID to it.groupNameSnapshot } +
            store.document.groups.map { it.id to it.name }
    )
    val productOptions = options(
        sourceRecords.map {
            it.productID to LedgerPresentation.productName(it.productID, it.productNameSnapshot)
        } + store.document.products.map {
            it.id to LedgerPresentation.productName(it.id, it.name)
        }
    )
    // Records with no event are skipped. A record whose event has no name snapshot is listed under
    // its raw id.
    val eventOptions = options(
        sourceRecords.mapNotNull { record ->
            record.eventID?.let { it to (record.eventNameSnapshot ?: it) }
        } + store.document.events.map { it.id to it.name }
    )

    // clearMode is set together with pendingDeletion because the alert reads it for its title and
    // confirm label. The selected path passes every selected id, including ones the current filter
    // hides.
    fun prepareDeletion(clearAll: Boolean) {
        clearMode = clearAll
        pendingDeletion = if (clearAll) store.prepareDeletion() else store.prepareDeletion(selectedIds)
    }

    Column(modifier = Modifier.fillMaxSize()) {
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
                        // This is only a warning. The filter above is still built from these dates
                        // and applied.
                        if (!filter.hasValidDateRange) {
                            Text(
                                L10n.text("management.invalidDateRange"),
                                color = palette.warningText,
                                fontSize = 12.sp
                            )
                        }
                    }
                    // Each dropdown starts with the "" entry, so All is always available even when
                    // no options exist.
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
                    // Currency choices come from the full enum, not from the records, so a
                    // currency that no record uses can still be picked and return an empty list.
                    KitDropdownRow(
                        L10n.text("ledger.currency"),
                        currencyFilter,
                        listOf("" to L10n.text("management.all")) +
                            LedgerCurrency.entries.map { it.code to it.code },
                        { currencyFilter = it }
                    )
                    // "" and "@unlinked" are reserved keys in the same list as real event ids, so
                    // an event whose id equals either one could not be picked. If the chosen event
                    // id is no longer among the options, the shown value is empty.
                    KitDropdownRow(
                        L10n.text("ledger.event"),
                        when (eventSelection) {
                            EventSelection.UNLINKED -> L10n.text("ledger.noEvent")
                            EventSelection.EVENT -> eventOptions.firstOrNull { it.first == eventId }?.second.orEmpty()
                            EventSelection.ALL -> ""
                        },
                        listOf(
                            "" to L10n.text("management.all"),
                            "@unlinked" to L10n.text("ledger.noEvent")
                        ) + eventOptions,
                        {
                            // Switching back to All or No event leaves eventId as it was. The
                            // filter ignores it unless the selection is EVENT.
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

            // This replaces the selection with exactly the visible records, so any ids selected
            // under an earlier filter are dropped. Changing a filter by itself never prunes the
            // selection.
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
                Text(
                    L10n.text("management.clearSelection"),
                    color = if (selectedIds.isEmpty()) palette.muted.copy(0.5f) else palette.accentText,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable(
                        enabled = selectedIds.isNotEmpty()
                    ) { selectedIds = emptySet() }
                )
            }

            // Counts only the records that pass the filter.
            Text(
                L10n.format("management.resultCount", filteredRecords.size),
                color = palette.muted,
                fontSize = 13.sp
            )
            // Shown when the filter leaves nothing, including when the store itself is empty.
            if (filteredRecords.isEmpty()) {
                Text(
                    L10n.text("management.empty"),
                    color = palette.muted,
                    fontSize = 14.sp
                )
            }

            // Rows are laid out inside the scrolling Column rather than a lazy list, so every
            // matching record is composed at once.
            filteredRecords.forEach { record ->
                val selected = record.id in selectedIds
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // `selected` is captured for this row when it is composed, so each tap
                            // flips the row's membership in the set.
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
                        Text(
                            "${record.date} · ${
                                LedgerPresentation.productName(
                                    record.productID, record.productNameSnapshot
                                )
                            } × ${record.quantity}",
                            color = palette.muted,
                            fontSize = 12.sp
                        )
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
                    // A record with no total shows as zero in its own currency, for example "JPY
                    // 0", instead of being left blank.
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
            // This depends on every stored record, not the filtered list, so it stays enabled even
            // when the filter shows nothing.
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
            // The count includes selected records that the current filter hides.
            Text(
                L10n.format("management.selectedCount", selectedIds.size),
                color = palette.ink,
                fontSize = 14.sp
            )
            Spacer(Modifier.weight(1f))
            // Disabled while nothing is selected. The confirmation dialog still runs before
            // anything is deleted.
            Button(
                onClick = { prepareDeletion(false) },
                enabled = selectedIds.isNotEmpty(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = palette.surfaceMuted,
                    contentColor = palette.warningText
                )
            ) {
                Text(L10n.text("management.deleteSelected"))
            }
        }
    }

    // The first lambda stores the picked date, and the trailing one only closes the dialog.
    if (startPickerOpen) {
        KitDatePickerDialog(startDate, { startDate = it }) { startPickerOpen = false }
    }
    if (endPickerOpen) {
        KitDatePickerDialog(endDate, { endDate = it }) { endPickerOpen = false }
    }
    // The catalog sheet closes itself through this callback, which only clears the flag.
    if (catalogOpen) {
        LedgerCatalogManagementSheet(store) { catalogOpen = false }
    }
    // Only the ids in the preview are deleted and removed from the selection. Any selected id
    // outside the preview stays selected. The dialog is closed last, after the store and the
    // selection are updated. Dismissing keeps the selection unchanged.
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
            confirmTitle = L10n.text(
                if (clearMode) "management.clearAll" else "management.deleteSelected"
            ),
            onConfirm = {
                store.deleteRecords(deletion.preview.preview)
                selectedIds = selectedIds - deletion.preview.preview.recordIds
                pendingDeletion = null
            },
            onDismiss = { pendingDeletion = null },
            destructive = true
        )
    }
}
