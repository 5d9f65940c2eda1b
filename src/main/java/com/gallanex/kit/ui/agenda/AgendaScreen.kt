package com.gallanex.kit.ui.agenda

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.AgendaCore
import com.gallanex.kit.core.AgendaEntry
import com.gallanex.kit.core.LedgerDates
import com.gallanex.kit.data.AgendaStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.BrandWordmark
import com.gallanex.kit.ui.common.CircleIconButton
import com.gallanex.kit.ui.common.KitEmptyState
import com.gallanex.kit.ui.theme.KitDate
import com.gallanex.kit.ui.theme.kitPalette
import java.time.LocalDate
import java.time.YearMonth

/**
 * Holds the agenda's screen state. The entry list is recomputed only when the stored document or
 * the selected day key changes.
 */
@Composable
fun AgendaScreen(store: AgendaStore) {
    val palette = kitPalette()
    // The selected day and the shown month are kept apart, so paging the calendar does not move
    // the selection.
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
    var visibleMonth by remember { mutableStateOf(YearMonth.now()) }
    // Keeps only the entry id, so the detail sheet always reads the current stored entry rather
    // than a stale copy.
    var detailId by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<AgendaEntry?>(null) }
    // Tells the editor whether it holds a fresh draft or an existing entry.
    var isNewEntry by remember { mutableStateOf(false) }
    var managementOpen by remember { mutableStateOf(false) }

    val dayKey = LedgerDates.string(selectedDate)
    // Keyed on both inputs. An edit to the document or a change of day rebuilds the list, and
    // other recompositions reuse it.
    val entries = remember(store.document, dayKey) { AgendaCore.entries(dayKey, store.document) }

    // A new draft is seeded with the selected day, not with today.
    fun startCreate() {
        editing = AgendaCore.draft(dayKey)
        isNewEntry = true
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(top = 10.dp, bottom = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BrandWordmark()
            Spacer(modifier = Modifier.weight(1f))
            CircleIconButton(
                icon = Icons.Default.Tune,
                contentDescription = L10n.text("agenda.management"),
                onClick = { managementOpen = true },
            )
            Spacer(modifier = Modifier.width(10.dp))
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(palette.accentFill, CircleShape)
                    .clickable { startCreate() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Add,
                    contentDescription = L10n.text("agenda.add"),
                    modifier = Modifier.size(22.dp),
                    tint = palette.onAccent,
                )
            }
        }

        // Title row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 17.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                L10n.text("agenda.title"),
                fontSize = 29.sp,
                fontWeight = FontWeight.Bold,
                color = palette.ink,
            )
            Spacer(modifier = Modifier.weight(1f))
            Text(
                L10n.text("agenda.today"),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                color = palette.accentText,
                modifier = Modifier
                    .background(palette.surface, RoundedCornerShape(12.dp))
                    .border(1.dp, palette.line, RoundedCornerShape(12.dp))
                    .clickable {
                        // Both values are reset so that a calendar paged to another month also
                        // comes back to today's month.
                        selectedDate = LocalDate.now()
                        visibleMonth = YearMonth.now()
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }

        // Content
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            // Picking a date outside the shown month, for example a spill-over cell, moves the
            // shown month to that date's month.
            AgendaMonthCalendar(
                month = visibleMonth,
                selectedDate = selectedDate,
                document = store.document,
                onMonthChange = { visibleMonth = it },
                onDateSelect = { date ->
                    selectedDate = date
                    val newMonth = YearMonth.from(date)
                    if (newMonth != visibleMonth) visibleMonth = newMonth
                },
            )

            Spacer(modifier = Modifier.height(18.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    KitDate.string(selectedDate, "yyyy MMM d EEE"),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = palette.ink,
                )
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    L10n.format("agenda.count", entries.size),
                    fontSize = 13.sp,
                    color = palette.muted,
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                L10n.text("agenda.calendar.hint"),
                fontSize = 11.sp,
                color = palette.muted,
            )
            Spacer(modifier = Modifier.height(14.dp))

            // An empty day still offers a way to create an entry for that day.
            if (entries.isEmpty()) {
                KitEmptyState(
                    icon = Icons.Default.CalendarMonth,
                    title = L10n.text("agenda.empty"),
                    subtitle = L10n.text("agenda.empty.hint"),
                )
                Button(
                    onClick = { startCreate() },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = palette.accentFill,
                        contentColor = palette.onAccent,
                    ),
                ) {}
            } else {
                entries.forEach { entry ->
                    AgendaCard(entry = entry) { detailId = entry.id }
                    Spacer(modifier = Modifier.height(10.dp))
                }
            }

            // Travel items for the day are listed whether or not the day has entries.
            AgendaTravelList(document = store.document, dayKey = dayKey)
            Spacer(modifier = Modifier.height(30.dp))
        }
    }

    // Sheets
    editing?.let { entry ->
        AgendaEditor(
            store = store,
            original = entry,
            isNew = isNewEntry,
            onSaved = { saved ->
                selectedDate = startDay(saved)
                visibleMonth = YearMonth.from(selectedDate)
            },
            onDismiss = { editing = null },
        )
    }

    // The entry is looked up again on each recomposition. If it has been removed, the sheet is not
    // shown.
    detailId?.let { id ->
        val entry = store.document.entries.find { it.id == id }
        if (entry != null) {
            // Editing closes the detail sheet first, so only one sheet is open. It also marks the
            // entry as existing, not new.
            AgendaDetailSheet(
                store = store,
                entry = entry,
                onEdit = {
                    detailId = null
                    editing = entry
                    isNewEntry = false
                },
                onDismiss = { detailId = null },
            )
        } else {
            // Clears the stale id inside an effect, because state is not written during
            // composition. Keying on the id runs it once for each missing entry.
            LaunchedEffect(id) { detailId = null }
        }
    }

    if (managementOpen) {
        // Dismissing with an entry jumps to the day startDay gives for it, along with that day's
        // month. Dismissing with null, or closing, only hides the sheet.
        AgendaManagementSheet(
            store = store,
            onDismiss = { selected ->
                if (selected != null) {
                    selectedDate = startDay(selected)
                    visibleMonth = YearMonth.from(selectedDate)
                }
                managementOpen = false
            },
            onClose = { managementOpen = false },
        )
    }
}
