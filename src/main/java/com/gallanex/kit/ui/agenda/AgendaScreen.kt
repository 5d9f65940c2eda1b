/*
 * Renders the agenda screen in Compose: a month calendar, the entries of the selected day, and the
 * transfers between that day's items, all read from the AgendaStore's document. AgendaScreen holds
 * the screen state in remembered values: selected date, visible month, the id of the entry whose
 * details are open, the entry being edited and whether it is new, and whether the management sheet
 * is open. Each sheet is drawn on top whenever its value is set. Tapping a card stores its id; the
 * detail sheet looks the entry up again on each composition. From there, edit hands the entry to
 * the editor, and delete goes through deleteEntryAndClose, which closes only when the store
 * reports success. AgendaTravelList asks agendaTransfers for the day's transfers and renders each
 * with AgendaTransferCard, whose map link opens a route in the chosen travel mode.
 */
package com.gallanex.kit.ui.agenda

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.AgendaCity
import com.gallanex.kit.core.AgendaCore
import com.gallanex.kit.core.AgendaDocument
import com.gallanex.kit.core.AgendaEntry
import com.gallanex.kit.core.AgendaFlight
import com.gallanex.kit.core.AgendaKind
import com.gallanex.kit.core.AgendaTransfer
import com.gallanex.kit.core.LedgerDates
import com.gallanex.kit.core.agendaTransfers
import com.gallanex.kit.data.AgendaStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.BrandWordmark
import com.gallanex.kit.ui.common.ChoiceChip
import com.gallanex.kit.ui.common.CircleIconButton
import com.gallanex.kit.ui.common.KitAlert
import com.gallanex.kit.ui.common.KitEmptyState
import com.gallanex.kit.ui.common.KitSheet
import com.gallanex.kit.ui.theme.KitDate
import com.gallanex.kit.ui.theme.KitPalette
import com.gallanex.kit.ui.theme.kitPalette
import java.time.LocalDate
import java.time.YearMonth
import kotlin.math.floor

@Composable
fun AgendaScreen(store: AgendaStore) {
    val palette = kitPalette()
    // Selected day and shown month are kept apart so the calendar can be paged to another month
    // without changing the selected day. The today chip, calendar selection, editor save and
    // management sheet each set both, which keeps them in step.
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
    var visibleMonth by remember { mutableStateOf(YearMonth.now()) }
    // Only the id is kept, not the entry, so the detail sheet below always shows the current copy
    // from store.document and can notice when the id no longer resolves.
    var detailId by remember { mutableStateOf<String?>(null) }
    // Non-null while the editor sheet is open; isNewEntry tells the editor whether it holds a
    // fresh draft from startCreate (true) or an existing entry from the detail sheet's edit action
    // (false).
    var editing by remember { mutableStateOf<AgendaEntry?>(null) }
    var isNewEntry by remember { mutableStateOf(false) }
    var managementOpen by remember { mutableStateOf(false) }

    // The day's entries are looked up by the selected date's string key; remember recomputes them
    // only when the document or the key changes, compared by equality.
    val dayKey = LedgerDates.string(selectedDate)
    val entries = remember(store.document, dayKey) { AgendaCore.entries(dayKey, store.document) }

    // Opens the editor on a draft for the selected day; both the header plus circle and the
    // empty-state button call this, so new entries start on the selected date.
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
            // Opens the management sheet; its onDismiss may hand back an entry to jump to.
            CircleIconButton(
                icon = Icons.Default.Tune,
                contentDescription = L10n.text("agenda.management"),
                onClick = { managementOpen = true },
            )
            Spacer(modifier = Modifier.width(10.dp))
            // A 42 dp circle filled with the accent colour and holding the plus icon; tapping it
            // starts a new entry for the selected day.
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
            // Background and border come before clickable and padding, so the touch area and
            // ripple cover the whole chip, including its 12/8 dp inner padding.
            Text(
                L10n.text("agenda.today"),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                color = palette.accentText,
                modifier = Modifier
                    .background(palette.surface, RoundedCornerShape(12.dp))
                    .border(1.dp, palette.line, RoundedCornerShape(12.dp))
                    .clickable {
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
            // Picking a day from the leading or trailing week of the grid also moves the visible
            // month to that day's month; the inequality check skips writing the same month back.
            AgendaMonthCalendar(
                month = visibleMonth,
                selected = selectedDate,
                document = store.document,
                onMonthChange = { visibleMonth = it },
                onSelect = { date ->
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
                // The count uses the same entries list that is drawn below, so it always matches
                // the number of cards.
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

            // With no entries the day shows the empty state plus an add button that opens the same
            // draft as the header plus circle.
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
                    content = addAgendaLabel,
                )
            } else {
                // Tapping a card only records the entry's id; the detail sheet further down
                // resolves it against the store.
                entries.forEach { entry ->
                    AgendaCard(entry = entry) { detailId = entry.id }
                    Spacer(modifier = Modifier.height(10.dp))
                }
            }

            // The travel section is placed after the cards on every day, whether or not there are
            // entries; it draws nothing when the day yields no transfers.
            AgendaTravelList(document = store.document, day = dayKey)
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
                selectedDate = saved.startDay()
                visibleMonth = YearMonth.from(selectedDate)
            },
            onDismiss = { editing = null },
        )
    }

    // Sheets are composed after the main column, so they sit above it. The entry is found by id in
    // the current document each time; if no entry has that id any more, the effect below clears
    // detailId.
    detailId?.let { id ->
        val entry = store.document.entries.find { it.id == id }
        if (entry != null) {
            AgendaDetailSheet(
                store = store,
                entry = entry,
                onEdit = {
                    detailId = null
                    editing = entry
                    isNewEntry = false
                },
                onClose = { detailId = null },
            )
        } else {
            // The reset runs in an effect keyed on the id, after composition, instead of writing
            // state in the middle of composing; it fires once per missing id.
            LaunchedEffect(id) { detailId = null }
        }
    }

    // onDismiss with an entry jumps the calendar to that entry's start day and month; with null it
    // only closes. onClose always just closes.
    if (managementOpen) {
        AgendaManagementSheet(
            store = store,
            onDismiss = { selected ->
                if (selected != null) {
                    selectedDate = selected.startDay()
                    visibleMonth = YearMonth.from(selectedDate)
                }
                managementOpen = false
            },
            onClose = { managementOpen = false },
        )
    }
}

// Lays out one agenda entry: its title, kind, time range, city, flight route or
// location, venue, flight numbers, time zone and a chevron.
@Composable
private fun AgendaCard(entry: AgendaEntry, onClick: () -> Unit) {
    val palette = kitPalette()

    // IntrinsicSize.Min gives the row a definite height taken from its tallest child, so the 4 dp
    // accent bar's fillMaxHeight stretches to the height of the text column instead of getting no
    // height inside the scrolling column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .background(palette.surface, RoundedCornerShape(17.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(palette.accent, RoundedCornerShape(3.dp)),
        )
        // Weight 1 gives the text column all the width left between the accent bar and the
        // chevron.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Text(
                text = entry.title,
                color = palette.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            AgendaKindLabel(entry.kind)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Filled.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = palette.accentText,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = entry.timeRangeText(),
                    color = palette.accentText,
                    fontSize = 13.sp,
                )
            }
            // The city row appears only when the entry has a city.
            entry.city?.let { city ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Filled.Place,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = palette.muted,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(city.name, color = palette.muted, fontSize = 13.sp)
                }
            }
            if (entry.kind == AgendaKind.flight) {
                // The route runs from the first flight's departure to the last flight's arrival. A
                // location name wins over the airport code, and empty parts are dropped, so a
                // flight with just a departure shows that one name without an arrow.
                val route = entry.flights.firstOrNull()?.let { f ->
                    listOfNotNull(
                        f.departureLocation?.name ?: f.departureAirport,
                        entry.flights.last().let { it.arrivalLocation?.name ?: it.arrivalAirport },
                    ).filter { it.isNotEmpty() }.joinToString(" → ")
                }?.takeIf { it.isNotEmpty() }
                // Example: two legs departing from X and arriving at Y and then Z show "X → Z"; a
                // single flight whose departure and arrival parts are both null or empty yields an
                // empty string, which takeIf turns into null, so no route line is drawn.
                route?.let {
                    Text(it, color = palette.ink, fontSize = 13.sp)
                }
            } else {
                // Non-flight entries show the structured location when set, with its address
                // capped at two lines and an ellipsis; the free-text venue is the fallback only
                // when there is no location.
                val location = entry.location
                if (location != null) {
                    Text(location.name, color = palette.ink, fontSize = 13.sp)
                    if (location.address.isNotEmpty()) {
                        Text(
                            text = location.address,
                            color = palette.muted,
                            fontSize = 11.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                } else {
                    // ifEmpty { null } turns an empty venue into null, so nothing is drawn for it.
                    entry.venue.ifEmpty { null }?.let {
                        Text(it, color = palette.muted, fontSize = 12.sp)
                    }
                }
            }
            // Flight numbers are listed whenever the entry carries flights, whatever its kind,
            // joined with " · ", e.g. two legs show "N1 · N2".
            if (entry.flights.isNotEmpty()) {
                Text(
                    text = entry.flights.map { it.number }.joinToString(" · "),
                    color = palette.muted,
                    fontSize = 12.sp,
                )
            }
            // The raw time zone string of the entry is shown as the card's last line.
            Text(entry.timeZone, color = palette.muted, fontSize = 10.sp)
        }
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = palette.muted,
        )
    }
}

@Composable
private fun AgendaKindLabel(kind: AgendaKind) {
    // Icon and name come from the kind's symbol() and displayName(); the card and the detail sheet
    // both use this label.
    val palette = kitPalette()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(kind.symbol(), null, modifier = Modifier.size(14.dp), tint = palette.accentText)
        Spacer(Modifier.width(6.dp))
        Text(
            kind.displayName(),
            color = palette.accentText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun AgendaMonthCalendar(
  month: YearMonth,
  selected: LocalDate,
  document: AgendaDocument,
  onMonthChange: (YearMonth) -> Unit,
  onSelect: (LocalDate) -> Unit,
) {
  val palette = kitPalette()
  val locale = L10n.currentLocale()
  // The grid below cuts this list into rows of seven, so the rows line up with the seven weekday
  // labels only when the list starts on the same weekday as weekdayLabels(locale) and its length
  // is a multiple of seven.
  val calendarDays = remember(month, locale) { monthDays(month, locale) }
  // Only days that actually carry items get a dot.
  val markedDates = remember(document, month, locale) {
    // Every grid day, including the days of neighbouring months at the edges, goes through the
    // same AgendaCore.entries lookup the screen uses, so a dot means that day's list would not be
    // empty.
    calendarDays
      .filter { AgendaCore.entries(LedgerDates.string(it), document).isNotEmpty() }
      .toSet()
  }

  // A month calendar: a header with chevrons to step between months, a row of weekday
  // labels, and the day grid. The selected day is accent-filled, today gets accent text,
  // days outside the month are dimmed, and days that carry entries show a small dot.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(palette.surface, RoundedCornerShape(20.dp))
      .padding(10.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // minusMonths and plusMonths cross year boundaries: January steps back to December of the
      // year before, and December steps forward to January of the next.
      IconButton(onClick = { onMonthChange(month.minusMonths(1)) }) {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null, tint = palette.muted)
      }
      Text(
        KitDate.string(month.atDay(1), "yyyy MMM"),
        color = palette.ink,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = Modifier.weight(1f),
      )
      IconButton(onClick = { onMonthChange(month.plusMonths(1)) }) {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = palette.muted)
      }
    }

    // Weekday header.
    Row(Modifier.fillMaxWidth()) {
      // Each label takes weight 1, like each day cell, so the headings sit over their columns.
      weekdayLabels(locale).forEach { label ->
        Text(
          label,
          color = palette.muted,
          fontSize = 10.sp,
          textAlign = TextAlign.Center,
          modifier = Modifier.weight(1f),
        )
      }
    }

    calendarDays.chunked(7).forEach { week ->
      Row(Modifier.fillMaxWidth()) {
        week.forEach { day ->
          val isSelected = day == selected
          // LocalDate.now() is read for each cell on every composition, so the today highlight
          // only moves to a new day when the grid recomposes.
          val isToday = day == LocalDate.now()
          val inMonth = YearMonth.from(day) == month
          // Padding comes before background, so the selection circle is inset 2 dp inside each 40
          // dp cell; clickable comes after it, so the tap area is that inset circle.
          val cellModifier = Modifier
            .weight(1f)
            .height(40.dp)
            .padding(2.dp)
            .background(
              if (isSelected) palette.accentFill else Color.Transparent,
              CircleShape,
            )
            .clickable { onSelect(day) }
          Box(
            modifier = cellModifier,
            contentAlignment = Alignment.Center,
          ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
              // Branch order sets priority: selected beats out-of-month, which beats today. So
              // today shown among a neighbouring month's days is dimmed, not accent-coloured,
              // unless it is selected.
              Text(
                day.dayOfMonth.toString(),
                color = when {
                  isSelected -> palette.onAccent
                  !inMonth -> palette.muted.copy(alpha = 0.45f)
                  isToday -> palette.accentText
                  else -> palette.ink
                },
                fontSize = 13.sp,
                fontWeight = if (isSelected || isToday) FontWeight.Bold else FontWeight.Normal,
              )
              // On the selected day the dot switches to onAccent so it stays visible on the accent
              // fill.
              if (day in markedDates) {
                Box(
                  modifier = Modifier
                    .size(4.dp)
                    .background(
                      if (isSelected) palette.onAccent else palette.accentText,
                      CircleShape,
                    )
                )
              }
            }
          }
        }
      }
    }
  }
}

/**
 * Reports the month before the given one, e.g. March gives February and January gives December of
 * the previous year.
 */
private fun navigateToPreviousMonth(month: YearMonth, onMonthChange: (YearMonth) -> Unit) {
    onMonthChange(month.minusMonths(1))
}

/**
 * Reports the month after the given one, e.g. December gives January of the following year.
 */
private fun navigateToNextMonth(month: YearMonth, onMonthChange: (YearMonth) -> Unit) {
    onMonthChange(month.plusMonths(1))
}

// 出门页：选一种交通方式，列出当天的换乘。
@Composable
fun AgendaTravelList(document: AgendaDocument, day: String) {
    val palette = kitPalette()
    val context = LocalContext.current
    // Transfers are recomputed only when the day key or the document changes.
    val transfers = remember(day, document) { agendaTransfers(day, document) }
    // This early return comes before the mode state is remembered. On a day without transfers, no
    // travel UI is drawn and the mode state is not kept, so the chosen mode restarts at transit
    // once transfers appear again.
    if (transfers.isEmpty()) return
    // One mode state, starting at transit, is shared by the chips and by every transfer card
    // below.
    val mode = remember { mutableStateOf(AgendaTravelMode.transit) }
    Column(modifier = Modifier.padding(top = 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.Directions,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = palette.accentText,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = L10n.text("agenda.travel.title"),
                color = palette.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // One chip per AgendaTravelMode entry; each chip's text key is built from the mode's
            // raw value, and its click lambda is remembered per mode ordinal.
            AgendaTravelMode.entries.forEach { option ->
                ChoiceChip(
                    title = L10n.text("agenda.travel.${option.raw}"),
                    selected = mode.value == option,
                    onClick = remember(option.ordinal) {
                        {
                            mode.value = option
                        }
                    },
                )
            }
        }
        // Each card receives the current mode for display. Its open-route lambda is remembered per
        // context and transfer but reads mode.value only when tapped, so it follows later chip
        // changes without being recreated.
        transfers.forEach { transfer ->
            AgendaTransferCard(
                transfer = transfer,
                mode = mode.value,
                onOpen = remember(context, transfer) {
                    { openRoute(context, transfer, mode.value) }
                },
            )
        }
        Text(
            text = L10n.text("agenda.travel.allDayHint"),
            color = palette.muted,
            fontSize = 11.sp,
        )
    }
}

@Composable
private fun AgendaTransferCard(
    transfer: AgendaTransfer,
    mode: AgendaTravelMode,
    onOpen: () -> Unit,
) {
    val palette = kitPalette()
    // Either end may lack a place; the title line, the place line and the map link all deal with
    // that below.
    val origin = transfer.origin
    val destination = transfer.destination
    // After a flight the departure time is shown in the flight's arrival zone.
    val departureZone = when (transfer.from.kind) {
        // Uses the last flight's arrival zone. It falls back to the origin item's zone when there
        // is no flight or zoneOrNull yields no zone.
        AgendaKind.flight -> AgendaCore.zoneOrNull(transfer.from.flights.lastOrNull()?.arrivalTimeZone)
            ?: transfer.from.timeZoneValue
        else -> transfer.from.timeZoneValue
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.surface, RoundedCornerShape(15.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            "${transfer.from.title} → ${transfer.to.title}",
            color = palette.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Only the place names that are set are joined, so with one end missing just the other
        // name shows, and with both missing the line is empty.
        Text(
            listOfNotNull(origin?.name, destination?.name).joinToString(" → "),
            color = palette.muted,
            fontSize = 11.sp,
        )
        Text(
            "${L10n.text("agenda.travel.departure")} · ${instantText(transfer.departureAt, departureZone)}",
            color = palette.muted,
            fontSize = 11.sp,
        )
        // The arrival deadline is formatted in the destination item's own zone, while the
        // departure uses the zone picked above.
        Text(
            "${L10n.text("agenda.travel.arrival")} · ${instantText(transfer.arrivalDeadline, transfer.to.timeZoneValue)}",
            color = palette.muted,
            fontSize = 11.sp,
        )
        // When the two times conflict, the overlap warning replaces the gap line.
        if (transfer.hasTimeConflict) {
            Text(
                L10n.text("agenda.travel.overlap"),
                color = palette.warningText,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        } else {
            // Minutes are floored from seconds: 150 seconds shows as 2, and 59 seconds shows as 0.
            Text(
                L10n.format("agenda.travel.gapMinutes", floor(transfer.availableSeconds / 60.0).toInt()),
                color = palette.muted,
                fontSize = 11.sp,
            )
        }
        // The map link appears only when both ends have a place; otherwise a hint says a place is
        // missing.
        if (origin != null && destination != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onOpen)
                    .padding(vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Map, null, modifier = Modifier.size(15.dp), tint = palette.accentText)
                Spacer(Modifier.width(6.dp))
                Text(L10n.text("agenda.travel.openMaps"), color = palette.accentText, fontSize = 12.sp)
            }
        } else {
            Text(L10n.text("agenda.travel.missingPlace"), color = palette.muted, fontSize = 11.sp)
        }
    }
}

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
    // Message from a failed delete; null means no failure. Confirm closes the sheet only when the
    // delete is stored, so a failed delete keeps the sheet open and shows the message in its
    // content.
    val deleteError = remember { mutableStateOf<String?>(null) }
    val showDeleteError = remember { mutableStateOf(false) }
    // The sheet's content lambda hands its own ColumnScope (this) to the content function,
    // together with the current delete error message and a callback that only opens the
    // confirmation.
    KitSheet(title = L10n.text("agenda.details"), onClose = onClose) {
        agendaDetailSheetContent(entry, palette, context, deleteError.value, onEdit, { deleteConfirmOpen = true }, this)
    }
    // Confirm closes the alert first and then runs the delete; dismiss only closes the alert and
    // leaves the entry untouched.
    if (deleteConfirmOpen) {
        KitAlert(
            title = L10n.text("agenda.delete.confirm"),
            message = L10n.text("agenda.delete.hint"),
            confirmLabel = L10n.text("agenda.delete"),
            destructive = true,
            onConfirm = {
                deleteConfirmOpen = false
                deleteEntryAndClose(store, entry, onClose, showDeleteError, deleteError)
            },
            onDismiss = {
                deleteConfirmOpen = false
            },
        )
    }
}

// Content of the detail sheet: a scrollable column with the entry's title, times,
// city, venue, place, flights and notes, followed by the calendar, edit and delete buttons.
@Composable
private fun agendaDetailSheetContent(
    entry: AgendaEntry,
    palette: KitPalette,
    context: Context,
    warning: String?,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    scope: ColumnScope,
) {
    // Laid out in the sheet's own column, which the sheet hands in as scope.
    with(scope) {
        // The content fills the sheet and scrolls, so long notes or several flights stay reachable
        // above the buttons.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(entry.title, color = palette.ink, fontSize = 23.sp, fontWeight = FontWeight.Bold)
            AgendaKindLabel(entry.kind)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Schedule, contentDescription = null, modifier = Modifier.size(15.dp), tint = palette.accentText)
                Spacer(modifier = Modifier.width(7.dp))
                Text(entry.timeRangeText(), color = palette.ink, fontSize = 14.sp)
            }
            // All-day entries also show a date range, from the start instant to endDisplayDay(),
            // both formatted in the entry's own zone.
            if (entry.isAllDay) {
                Text(
                    "${KitDate.string(entry.startsAt, "yyyy.MM.dd", entry.timeZoneValue)} – ${KitDate.string(entry.endDisplayDay(), "yyyy.MM.dd", entry.timeZoneValue)}",
                    color = palette.muted,
                    fontSize = 13.sp
                )
            }
            Text(
                text = "${L10n.text("agenda.timeZone")} · ${entry.timeZone}",
                color = palette.muted,
                fontSize = 12.sp
            )

            // With a city, its name and country are joined by " · ", and the country is dropped
            // when null; the venue is repeated under it only for non-flight kinds. Without a city,
            // the elvis branch below shows a non-empty venue alone in its own section.
            entry.city?.let { city ->
                DetailSection(L10n.text("agenda.city")) {
                    Text(
                        listOfNotNull(city.name, city.country).joinToString(" · "),
                        color = palette.ink,
                        fontSize = 14.sp
                    )
                    if (entry.kind != AgendaKind.flight && entry.venue.isNotEmpty()) {
                        Text(entry.venue, color = palette.muted, fontSize = 12.sp)
                    }
                    // The whole entry is passed so openEntryOnMap can choose the query: the venue
                    // for most kinds, an empty string for flights.
                    TextLink(
                        L10n.text("agenda.city.map"),
                        Icons.Filled.Map,
                        remember(context, city, entry) { { openEntryOnMap(context, city, entry) } }
                    )
                }
            } ?: entry.venue.takeIf { it.isNotEmpty() }?.let { venue ->
                DetailSection(L10n.text("agenda.venue")) {
                    Text(
                        text = venue,
                        color = palette.ink,
                        fontSize = 14.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // The place section is skipped for flights, whose places are listed per flight in the
            // flights section.
            entry.location?.takeIf { entry.kind != AgendaKind.flight }?.let { location ->
                DetailSection(L10n.text("agenda.place")) {
                    Text(location.name, color = palette.ink, fontSize = 14.sp)
                    if (location.address.isNotEmpty()) {
                        Text(location.address, color = palette.muted, fontSize = 12.sp)
                    }
                    TextLink(
                        L10n.text("agenda.city.map"),
                        Icons.Filled.Map,
                        remember(context, location) { { openMap(context, location) } }
                    )
                }
            }

            if (entry.flights.isNotEmpty()) {
                DetailSection(L10n.text("agenda.flights")) {
                    entry.flights.forEach { flight -> AgendaFlightDetail(flight) }
                    Text(
                        text = L10n.text("agenda.flight.nativeHint"),
                        color = palette.muted,
                        fontSize = 11.sp
                    )
                }
            }

            if (entry.notes.isNotEmpty()) {
                DetailSection(L10n.text("agenda.notes")) {
                    Text(entry.notes, color = palette.ink, fontSize = 14.sp)
                }
            }

            // A delete error message, when there is one, appears just above the action buttons.
            warning?.let { message ->
                Text(message, color = palette.warningText, fontSize = 12.sp)
            }
            Button(
                onClick = remember(context, entry) {
                    {
                        // addToCalendar reports failure by returning false, and a short toast then
                        // shows the settings.saveError text.
                        if (!addToCalendar(context, entry)) {
                            Toast.makeText(context, L10n.text("settings.saveError"), Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = palette.surface, contentColor = palette.ink),
                content = addCalendarLabel,
            )
            Text(
                text = L10n.text("agenda.calendar.copyHint"),
                color = palette.muted,
                fontSize = 11.sp
            )
            // Edit and delete share the row equally through weight 1 each.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Button(
                    onClick = onEdit,
                    modifier = Modifier
                        .weight(1f)
                        .height(46.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = palette.surfaceMuted, contentColor = palette.ink),
                    content = editAgendaLabel,
                )
                // Tapping delete only asks for confirmation; the sheet stays open and the entry is
                // not removed at this point.
                Button(
                    onClick = onDelete,
                    modifier = Modifier
                        .weight(1f)
                        .height(46.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = palette.surfaceMuted, contentColor = palette.warningText),
                    content = deleteAgendaLabel,
                )
            }
            Spacer(modifier = Modifier.height(28.dp))
        }
    }
}

// ── Domain helpers ──

/** Opens the entry's venue in the maps app; flights pass an empty query. */
private fun openEntryOnMap(ctx: Context, city: AgendaCity, entry: AgendaEntry) {
    val query = if (entry.kind == AgendaKind.flight) "" else entry.venue
    openMap(ctx, city, query)
}

@Composable
private fun AgendaDetailText(text: String, palette: KitPalette) {
    Text(text, color = palette.ink, fontSize = 14.sp)
}

/** Shared delete path: drop the entry and only close the sheet if the change
 *  was persisted; on failure hand the store's error to the sheet and clear it
 *  on the store. */
private fun deleteEntryAndClose(
    store: AgendaStore,
    entry: AgendaEntry,
    close: () -> Unit,
    showDeleteError: MutableState<Boolean>,
    deleteErrorMessage: MutableState<String?>,
) {
    showDeleteError.value = false
    // deleteEntry's Boolean picks the path. On false, the message moves rather than being copied:
    // the sheet's state takes storageError and the store's field is set to null. If storageError
    // was already null, the sheet gets no message to show.
    if (store.deleteEntry(entry.id)) {
        close()
    } else {
        deleteErrorMessage.value = store.storageError
        store.storageError = null
    }
}

@Composable
private fun DetailSection(title: String, content: @Composable () -> Unit) {
    // A rounded card with a muted heading; the content is called inside its Column, so each child
    // stacks with 7 dp spacing.
    val palette = kitPalette()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.surface, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Text(
            title,
            color = palette.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        content()
    }
}

@Composable
private fun TextLink(label: String, icon: ImageVector, onClick: () -> Unit) {
    val palette = kitPalette()
    // clickable comes before padding, so the 4 dp vertical padding is part of the touch area.
    Row(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = palette.accentText, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = palette.accentText, fontSize = 12.sp)
    }
}

// Lays out one flight's airline, number, route, and departure and arrival details.
@Composable
private fun AgendaFlightDetail(flight: AgendaFlight) {
    val palette = kitPalette()
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The airline is shown only when it is non-null and non-empty.
        flight.airline?.takeIf { it.isNotEmpty() }?.let { Text(it, color = palette.muted, fontSize = 11.sp) }
        // Tapping the flight row passes only the flight number to openFlight.
        Row(
            modifier = Modifier.clickable { openFlight(context, flight.number) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Flight, null, modifier = Modifier.size(15.dp), tint = palette.accentText)
            Spacer(Modifier.width(6.dp))
            Text(flight.number, color = palette.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        // The route here uses airport codes only, unlike the card, which prefers location names.
        val route = listOfNotNull(flight.departureAirport, flight.arrivalAirport)
            .filter { it.isNotEmpty() }
            .joinToString(" → ")
        if (route.isNotEmpty()) Text(route, color = palette.ink, fontSize = 13.sp)

        // A missing departureTimeZone falls back to "UTC". The id of the zone that zoneIdOf
        // returns is shown under the time, so the reader sees which zone was used.
        flight.departureAt?.let { dep ->
            val zone = zoneIdOf(flight.departureTimeZone ?: "UTC")
            Text(
                L10n.text("agenda.flight.departure") + " · " + KitDate.string(dep, "yyyy.MM.dd HH:mm", zone),
                color = palette.ink,
                fontSize = 13.sp,
            )
            Text(zone.id, color = palette.muted, fontSize = 11.sp)
        }
        // The departure place, when set, gets its name, its address when non-empty, and a map
        // link.
        flight.departureLocation?.let { loc ->
            Text(loc.name, color = palette.ink, fontSize = 12.sp)
            if (loc.address.isNotEmpty()) Text(loc.address, color = palette.muted, fontSize = 11.sp)
            TextLink(L10n.text("agenda.city.map"), Icons.Filled.Map) { openMap(context, loc) }
        }

        // The arrival time follows the same rule as the departure: its own zone, or "UTC" when
        // none is set.
        flight.arrivalAt?.let { arr ->
            val zone = zoneIdOf(flight.arrivalTimeZone ?: "UTC")
            Text(
                L10n.text("agenda.flight.arrival") + " · " + KitDate.string(arr, "yyyy.MM.dd HH:mm", zone),
                color = palette.ink,
                fontSize = 13.sp,
            )
            Text(zone.id, color = palette.muted, fontSize = 11.sp)
        }
        // The arrival place is shown like the departure place, with its own map link.
        flight.arrivalLocation?.let { loc ->
            Text(loc.name, color = palette.ink, fontSize = 12.sp)
            if (loc.address.isNotEmpty()) Text(loc.address, color = palette.muted, fontSize = 11.sp)
            TextLink(L10n.text("agenda.city.map"), Icons.Filled.Map) { openMap(context, loc) }
        }
    }
}

// 活动页各 Button 的内容块：图标 + 间距 + 文案。
private val addAgendaLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Add, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text(L10n.text("agenda.add"))
}
/**
 * This calendar label spaces its icon 8 dp from the text, while the other labels use 6 dp.
 */
private val addCalendarLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.CalendarMonth, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    Text(L10n.text("agenda.calendar.add"))
}
private val editAgendaLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Edit, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text(L10n.text("agenda.edit"))
}
private val deleteAgendaLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Delete, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text(L10n.text("agenda.delete"))
}
