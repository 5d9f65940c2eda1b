package com.gallanex.kit.ui.diary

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.DiaryEntry
import com.gallanex.kit.core.DiaryEntryFilter
import com.gallanex.kit.core.DiaryStatus
import com.gallanex.kit.data.DiaryStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.KitAlert
import com.gallanex.kit.ui.common.KitDatePickerDialog
import com.gallanex.kit.ui.common.KitDropdownRow
import com.gallanex.kit.ui.ledger.LedgerPresentation
import com.gallanex.kit.ui.theme.KitDate
import com.gallanex.kit.ui.theme.kitPalette
import java.time.LocalDate

// Diary entry management: search box, status and date-range filters, selection
// controls, the filtered entry list, and the delete and date-picker dialogs.
@Composable
private fun DiaryEntryManagement(store: DiaryStore) {
    val palette = kitPalette()
    var query by remember { mutableStateOf("") }
    var statusRaw by remember { mutableStateOf("") }
    var filterByDate by remember { mutableStateOf(false) }
    // Both bounds start at today's date, so enabling the range first filters on a single day.
    var startDate by remember { mutableStateOf(LocalDate.now()) }
    var endDate by remember { mutableStateOf(LocalDate.now()) }
    var filtersExpanded by remember { mutableStateOf(false) }
    var selectedIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var pendingDeleteIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var deleteConfirmShown by remember { mutableStateOf(false) }
    // Cleared on a successful delete and set on a failed one; nothing else resets it.
    var management_error_message by remember { mutableStateOf<String?>(null) }
    var startPickerVisible by remember { mutableStateOf(false) }
    var endPickerVisible by remember { mutableStateOf(false) }
    // statusRaw holds the dropdown key, and the dropdown pairs "" with the "all" label.
    val statusFilter = DiaryStatus.fromRaw(statusRaw)
    // When the date switch is off, both bounds are null. startDate and endDate keep their values,
    // so turning the switch back on restores the previous range.
    val entryFilter = DiaryEntryFilter(
        if (filterByDate) LedgerPresentation.calendar.format(startDate) else null,
        if (filterByDate) LedgerPresentation.calendar.format(endDate) else null,
        statusFilter,
        query,
    )
    // Newest event date first, then most recently updated.
    val filteredEntries = remember(entryFilter, store.document.entries) {
        entryFilter.matching(store.document.entries).sortedWith(
            compareByDescending<DiaryEntry> { it.event.date }.thenByDescending { it.updatedAt },
        )
    }
    Column(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier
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
                TextField(
                    value = query,
                    onValueChange = { query = it },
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
            }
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
                            // This display format is separate from the LedgerPresentation.calendar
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
                        // The warning is only shown; the filter is still applied as built, and
                        // nothing here blocks or swaps the bounds.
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
                        // This replaces the selection rather than adding to it. Ids selected
                        // earlier but hidden by the current filter are dropped here.
                        selectedIds = filteredEntries.map { it.id }.toSet()
                    },
                )
                Spacer(Modifier.weight(1f))
                Text(
                    L10n.text("management.clearSelection"),
                    color = if (selectedIds.isEmpty()) palette.muted.copy(alpha = 0.5f) else palette.accentText,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable(enabled = selectedIds.isNotEmpty()) {
                        selectedIds = emptySet()
                    },
                )
            }
            Text(
                L10n.format("management.resultCount", filteredEntries.size),
                color = palette.muted,
                fontSize = 13.sp,
            )
            // The empty message is shown above the list, and the result count above still reads
            // zero.
            if (filteredEntries.isEmpty()) {
                Text(L10n.text("management.empty"), color = palette.muted, fontSize = 14.sp)
            }
            filteredEntries.forEach { entry ->
                val selected = entry.id in selectedIds
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // selected was read when this row was composed, so each tap flips
                            // membership for this id only.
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
                        Text(
                            entry.title.trim().ifEmpty { L10n.text("diary.untitled") },
                            color = palette.ink,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            "${entry.event.date} · ${L10n.text(if (entry.status == DiaryStatus.ready) "diary.filter.ready" else "diary.filter.draft")}",
                            color = palette.muted,
                            fontSize = 12.sp,
                        )
                        if (entry.event.name.isNotEmpty()) {
                            Text(entry.event.name, color = palette.muted, fontSize = 12.sp)
                        }
                        // Prefer the summary and fall back to the body; the preview is capped at
                        // two lines with an ellipsis.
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
            management_error_message?.let {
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
            // Counts every selected id, including ones the current filter hides.
            Text(
                L10n.format("management.selectedCount", selectedIds.size),
                color = palette.ink,
                fontSize = 14.sp,
            )
            Spacer(Modifier.weight(1f))
            // Deletion acts on selectedIds, not on filteredEntries. Ids that a later filter change
            // hides stay selected, count toward the total and are deleted too.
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
            ) { Text(L10n.text("management.deleteSelected")) }
        }
    }
    // The picker writes the date through its callback, and the dismiss callback alone hides it.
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
    if (deleteConfirmShown) {
        KitAlert(
            L10n.text("diary.management.deleteTitle"),
            L10n.format("diary.management.deleteMessage", pendingDeleteIds.size),
            L10n.text("management.deleteSelected"),
            {
                val result = store.deleteEntries(pendingDeleteIds)
                if (result.isSuccess) {
                    // Only ids the store reports as deleted leave the selection; any others stay
                    // selected so the user can see them and retry.
                    selectedIds = selectedIds - result.getOrThrow().deletedIds
                    management_error_message = null
                } else {
                    // Fall back to a localized message when the failure carries no message of its
                    // own.
                    management_error_message = result.exceptionOrNull()?.message
                        ?: L10n.text("error.unknown")
                }
                // Both outcomes clear the pending set and close the dialog; an error stays visible
                // in the list until the next successful delete.
                pendingDeleteIds = emptySet()
                deleteConfirmShown = false
            },
            {
                // Cancelling leaves the selection untouched; only the pending snapshot is dropped.
                pendingDeleteIds = emptySet()
                deleteConfirmShown = false
            },
            true,
        )
    }
}
