/*
 * Shows the Ledger tab: a header, a calendar-or-statistics switch, and one scrolling body with
 * either the month grid and the chosen day's records or the period statistics, followed by a card
 * that opens the catalog. LedgerScreen owns all screen state (chosen date, visible month, open
 * sheets) and passes values and callbacks down. The child composables read the store's document
 * directly and report choices back. A day row with one record opens that record's details by id; a
 * row with several opens a chooser first. The sheets and the editor are composed after the main
 * column and are driven only by these state flags.
 */
package com.gallanex.kit.ui.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.LedgerAnalytics
import com.gallanex.kit.core.LedgerCurrency
import com.gallanex.kit.core.LedgerDates
import com.gallanex.kit.core.LedgerGrouping
import com.gallanex.kit.core.LedgerMetric
import com.gallanex.kit.core.LedgerPeriod
import com.gallanex.kit.core.LedgerRankRow
import com.gallanex.kit.core.LedgerRecord
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.data.ScheduleStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.ChoiceChip
import com.gallanex.kit.ui.common.CircleIconButton
import com.gallanex.kit.ui.common.KitDropdownRow
import com.gallanex.kit.ui.common.KitEmptyState
import com.gallanex.kit.ui.common.KitMessageAlert
import com.gallanex.kit.ui.common.KitSheet
import com.gallanex.kit.ui.theme.KitDate
import com.gallanex.kit.ui.theme.kitPalette
import java.text.NumberFormat
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.time.temporal.WeekFields

/**
 * The Ledger tab: a month calendar of records with the chosen day's summary, or statistics over a
 * period, plus the way into the catalog. The chosen day is shared by both views and is the date a
 * new record starts on.
 */
@Composable
fun LedgerScreen(store: LedgerStore, scheduleStore: ScheduleStore) {
    val palette = kitPalette()
    // Remembered without keys, so the chosen day survives recomposition but starts at today
    // whenever the screen enters composition. It anchors the day panel and the statistics period,
    // and it is the date handed to the editor.
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
    // Kept apart from selectedDate so paging months leaves the chosen day alone. The grid builds
    // cells only for visibleMonth, so a tap can never pick a day of another month, and only the
    // Today action moves both values.
    var visibleMonth by remember { mutableStateOf(YearMonth.now()) }
    // False shows the calendar and day panel, true shows the statistics; only the segmented switch
    // below changes it.
    var showStats by remember { mutableStateOf(false) }
    // The editor is open while editorOpen is true; editing is null for a new record.
    var editorOpen by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<LedgerRecord?>(null) }
    // Non-null while the chooser sheet is open. It is set when a day row stands for several
    // records and stays set while details opened from it are shown, so closing those details
    // returns to the chooser.
    var selection by remember { mutableStateOf<DailySelection?>(null) }
    // Only the id is kept, so the details always show the stored record.
    var detailsID by remember { mutableStateOf<String?>(null) }
    var catalogOpen by remember { mutableStateOf(false) }
    var managementOpen by remember { mutableStateOf(false) }

    // Clears the chooser and the details before raising the editor, so none of those sheets stays
    // open beneath it. Pass null to add a record, or the record to change.
    fun openEditor(record: LedgerRecord?) {
        selection = null
        detailsID = null
        editing = record
        editorOpen = true
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 10.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(L10n.text("ledger.title"), fontSize = 29.sp, fontWeight = FontWeight.Bold, color = palette.ink)
            // The demo badge appears only while the store reports demo data.
            if (store.isDemo) {
                Spacer(Modifier.width(8.dp))
                Text(
                    L10n.text("ledger.demo"),
                    Modifier.background(palette.surfaceMuted, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 3.dp),
                    color = palette.accentText,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The weighted spacer pushes the management and add controls to the trailing edge.
            Spacer(Modifier.weight(1f))
            CircleIconButton(Icons.Filled.Tune, L10n.text("ledger.management")) { managementOpen = true }
            Spacer(Modifier.width(10.dp))
            // The add control opens the editor with no record, so a new record starts on
            // selectedDate.
            Box(
                Modifier.size(42.dp).background(palette.accentFill, CircleShape).clickable { openEditor(null) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Add, L10n.text("ledger.add"), Modifier.size(22.dp), tint = palette.onAccent)
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 12.dp)
                .background(palette.surfaceMuted, RoundedCornerShape(11.dp)).padding(3.dp),
        ) {
            // Each pair ties a showStats value to its label key. The segment that matches the
            // current value gets the surface background and accent text, and a tap just assigns
            // that value.
            listOf(false to "ledger.calendar", true to "ledger.stats").forEach { (stats, key) ->
                Box(
                    Modifier.weight(1f).height(36.dp)
                        .background(if (showStats == stats) palette.surface else Color.Transparent, RoundedCornerShape(9.dp))
                        .clickable { showStats = stats },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(L10n.text(key), color = if (showStats == stats) palette.accentText else palette.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // The calendar or statistics content and the catalog card share one vertical scroll,
        // spaced 14 dp apart.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (showStats) {
                // The statistics take selectedDate as the anchor of their period, so the day
                // chosen in the calendar decides which span is ranked.
                LedgerStats(store, selectedDate)
            } else {
                // The calendar gets every record only to mark the days that have some. A tap
                // changes selectedDate but never the visible month.
                LedgerMonthCalendar(
                    month = visibleMonth,
                    selected = selectedDate,
                    records = store.document.records,
                    onMonthChange = { visibleMonth = it },
                    onSelect = { selectedDate = it },
                )
                // Today resets both the date and the month, so the grid shows the new selection. A
                // chosen row with exactly one record goes straight to that record's details by id;
                // any other count opens the chooser with the row's records.
                LedgerDay(store, selectedDate, onToday = {
                    selectedDate = LocalDate.now()
                    visibleMonth = YearMonth.now()
                }) { chosen ->
                    if (chosen.records.size == 1) detailsID = chosen.records.first().id else selection = chosen
                }
            }
            // The whole card is the tap target that opens the catalog sheet.
            Row(
                Modifier.fillMaxWidth().background(palette.surface, RoundedCornerShape(16.dp)).clickable { catalogOpen = true }.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(L10n.text("ledger.catalog"), color = palette.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(L10n.text("ledger.catalogHint"), color = palette.muted, fontSize = 12.sp)
                }
                Text(L10n.text("ledger.manage"), color = palette.accentText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            // Trailing space so the catalog card does not end flush with the bottom of the scroll.
            Spacer(Modifier.height(20.dp))
        }
    }

    // Tapping a record here sets detailsID without clearing selection, so both sheets are
    // composed, with the details after the chooser.
    selection?.let { chosen ->
        KitSheet(L10n.text("ledger.chooseRecord"), onClose = { selection = null }) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(L10n.text("ledger.chooseRecordHint"), color = palette.muted, fontSize = 12.sp)
                chosen.records.forEach { record -> LedgerRecordRow(record) { detailsID = record.id } }
            }
        }
    }
    // The record is looked up again in each composition. Edit hands that current copy to
    // openEditor, which also closes these details and the chooser.
    detailsID?.let { id ->
        // A record deleted meanwhile simply has no details to show.
        store.document.records.firstOrNull { it.id == id }?.let { record ->
            LedgerRecordDetails(record, onEdit = { openEditor(record) }, onClose = { detailsID = null })
        }
    }
    // The editor receives selectedDate as a date string, together with editing. Its close callback
    // only lowers editorOpen, so editing keeps its last value until the next openEditor call
    // replaces it.
    if (editorOpen) {
        LedgerRecordEditor(store, scheduleStore, LedgerDates.string(selectedDate), editing) { editorOpen = false }
    }
    if (catalogOpen) {
        KitSheet(L10n.text("ledger.catalog"), onClose = { catalogOpen = false }) { LedgerCatalogScreen(store) }
    }
    if (managementOpen) {
        LedgerManagementSheet(store) { managementOpen = false }
    }
    // Like the other tabs, a failed read or write stays up until dismissed.
    store.storageError?.let { message ->
        KitMessageAlert(title = L10n.text("settings.storageError"), message = message, onDismiss = { store.storageError = null })
    }
}

/**
 * The month grid starts on the locale's first weekday; days before the 1st are left blank, so each
 * day number appears once. Days holding records get a dot.
 */
@Composable
private fun LedgerMonthCalendar(
    month: YearMonth,
    selected: LocalDate,
    records: List<LedgerRecord>,
    onMonthChange: (YearMonth) -> Unit,
    onSelect: (LocalDate) -> Unit,
) {
    val palette = kitPalette()
    val locale = L10n.currentLocale()
    // The first weekday follows the current L10n locale, so both the count of blank cells and the
    // order of the weekday header change with it.
    val firstWeekday = WeekFields.of(locale).firstDayOfWeek
    // Record dates are kept as strings in a set that is rebuilt only when the records list
    // changes, so each cell's dot test is a single set lookup.
    val recordDates = remember(records) { records.map { it.date }.toSet() }
    // DayOfWeek values run from 1 for Monday to 7 for Sunday, and adding 7 keeps the difference
    // non-negative before the modulo. A month starting on a Wednesday (3) gets (3 - 7 + 7) % 7 = 3
    // blanks when Sunday comes first, and (3 - 1 + 7) % 7 = 2 when Monday does.
    val leading = (month.atDay(1).dayOfWeek.value - firstWeekday.value + 7) % 7
    // Blanks come first, then each day of the month in order. With 3 blanks and 30 days that makes
    // 33 cells: four full weeks and a last week of 5.
    val cells = List<LocalDate?>(leading) { null } + (1..month.lengthOfMonth()).map { month.atDay(it) }
    Column(Modifier.fillMaxWidth().background(palette.surface, RoundedCornerShape(20.dp)).padding(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // minusMonths and plusMonths roll the year over, so January steps back to December of
            // the year before.
            IconButton(onClick = { onMonthChange(month.minusMonths(1)) }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, L10n.text("ledger.previousMonth"), tint = palette.muted)
            }
            Text(KitDate.string(month.atDay(1), "yyyy MMM"), Modifier.weight(1f), color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            IconButton(onClick = { onMonthChange(month.plusMonths(1)) }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, L10n.text("ledger.nextMonth"), tint = palette.muted)
            }
        }
        // The weekday initials start at firstWeekday. DayOfWeek.plus wraps past Sunday, so each of
        // the seven days appears once, in locale order.
        Row(Modifier.fillMaxWidth()) {
            (0L until 7L).forEach { offset ->
                Text(firstWeekday.plus(offset).getDisplayName(TextStyle.NARROW, locale), Modifier.weight(1f), color = palette.muted, fontSize = 10.sp, textAlign = TextAlign.Center)
            }
        }
        // Weeks are cut from the flat cell list seven at a time; only the last one can be shorter.
        cells.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth()) {
                week.forEach { day ->
                    val isSelected = day == selected
                    // Blank cells draw nothing and carry no click. A null cell never equals
                    // selected, so only real days can be highlighted or chosen.
                    Box(
                        Modifier.weight(1f).height(40.dp).padding(2.dp)
                            .background(if (isSelected) palette.accentFill else Color.Transparent, CircleShape)
                            .then(if (day != null) Modifier.clickable { onSelect(day) } else Modifier),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (day != null) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    day.dayOfMonth.toString(),
                                    color = when {
                                        // Selection outranks the today colour, so a selected today
                                        // shows the on-accent text like any other selected day.
                                        isSelected -> palette.onAccent
                                        day == LocalDate.now() -> palette.accentText
                                        else -> palette.ink
                                    },
                                    fontSize = 13.sp,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                )
                                // On the selected day the dot switches to the on-accent colour so
                                // it stays visible on the accent circle.
                                if (LedgerDates.string(day) in recordDates) {
                                    Box(Modifier.size(4.dp).background(if (isSelected) palette.onAccent else palette.accentText, CircleShape))
                                }
                            }
                        }
                    }
                }
                // A short last week keeps its cells the width of the full weeks above.
                repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * The chosen day: its totals, then one row per member and group. A row with one record opens its
 * details; one with several lists them to choose from.
 */
@Composable
private fun LedgerDay(store: LedgerStore, date: LocalDate, onToday: () -> Unit, onSelect: (DailySelection) -> Unit) {
    val palette = kitPalette()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(KitDate.string(date, "yyyy MMM d EEE"), color = palette.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.weight(1f))
        Text(
            L10n.text("ledger.today"),
            Modifier.background(palette.surface, RoundedCornerShape(12.dp)).border(1.dp, palette.line, RoundedCornerShape(12.dp))
                .clickable(onClick = onToday).padding(horizontal = 12.dp, vertical = 8.dp),
            color = palette.accentText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // The day's records come from the same period filter the statistics use, called with the day
    // period and this date's string.
    val records = LedgerAnalytics.filtered(store.document.records, LedgerPeriod.day, LedgerDates.string(date))
    // The order matters. An empty ledger shows the getting-started state on every day; only a
    // ledger that has records on other days shows the no-records state for an empty day.
    when {
        store.document.records.isEmpty() -> KitEmptyState(Icons.AutoMirrored.Filled.MenuBook, L10n.text("ledger.empty"), L10n.text("ledger.emptyHint"))
        records.isEmpty() -> KitEmptyState(Icons.Filled.CalendarMonth, L10n.text("ledger.noRecords"), L10n.text("ledger.noRecordsHint"))
        else -> {
            LedgerSummaryCard(L10n.text("ledger.dailySummary"), records)
            Text(L10n.text("ledger.records"), color = palette.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Rows group the day's records by member within group and are ranked by quantity. The
            // value on the right is the row's money in every currency it holds.
            LedgerAnalytics.rankings(records, LedgerGrouping.memberByGroup, LedgerMetric.quantity).forEach { row ->
                LedgerRankRowView(store, row, showRank = false, value = LedgerPresentation.money(row.amountsByCurrency)) {
                    // The chooser receives the day's records for exactly this row's member and
                    // group, the same pair the row was grouped by.
                    onSelect(DailySelection(row, records.filter { it.memberID == row.memberID && it.groupID == row.groupID }))
                }
            }
        }
    }
}

/**
 * Ranks members or groups over a period around the chosen day, by quantity or by spending in one
 * currency, after the group and type filters.
 */
@Composable
private fun LedgerStats(store: LedgerStore, date: LocalDate) {
    val palette = kitPalette()
    // All filter state lives here, so it resets to these defaults whenever the statistics view
    // leaves composition, for example after switching back to the calendar.
    var period by remember { mutableStateOf(LedgerPeriod.month) }
    var metric by remember { mutableStateOf(LedgerMetric.quantity) }
    var grouping by remember { mutableStateOf(LedgerGrouping.memberCombined) }
    // While the group or type filter is empty, its test lets every record through. These start
    // values match the all-groups and all-types options placed first in the dropdowns.
    var groupFilter by remember { mutableStateOf("") }
    var typeFilter by remember { mutableStateOf("") }
    // Defaults to the JPY code; it matters only while the metric is spending.
    var currency by remember { mutableStateOf(LedgerCurrency.JPY.code) }
    // Records are first cut to the period around date, then to the chosen group, then to the
    // chosen product type.
    val records = LedgerAnalytics.filtered(store.document.records, period, LedgerDates.string(date)).filter {
        (groupFilter.isEmpty() || it.groupID == groupFilter) && (typeFilter.isEmpty() || it.productID == typeFilter)
    }
    // Each option's label is looked up under the enum constant's name, so a new constant needs a
    // matching ledger key.
    LedgerChoices(L10n.text("ledger.period"), LedgerPeriod.entries, period, { L10n.text("ledger.${it.name}") }) { period = it }
    LedgerChoices(L10n.text("ledger.metric"), LedgerMetric.entries, metric, { L10n.text("ledger.${it.name}") }) { metric = it }
    LedgerChoices(L10n.text("ledger.rankingBy"), LedgerGrouping.entries, grouping, { L10n.text("ledger.${it.name}") }) { grouping = it }
    if (grouping == LedgerGrouping.memberCombined) Text(L10n.text("ledger.combinedHint"), color = palette.muted, fontSize = 11.sp)
    Column(Modifier.fillMaxWidth().background(palette.surface, RoundedCornerShape(14.dp)).padding(horizontal = 14.dp)) {
        KitDropdownRow(L10n.text("ledger.group"), groupFilter, listOf("" to L10n.text("ledger.allGroups")) + store.document.groups.map { it.id to it.name }, { groupFilter = it })
        KitDropdownRow(L10n.text("ledger.type"), typeFilter, listOf("" to L10n.text("ledger.allTypes")) + store.document.products.map { it.id to LedgerPresentation.productDisplayName(it) }, { typeFilter = it })
        // Spending is ranked in one currency only, since amounts in different currencies are never
        // added together.
        if (metric == LedgerMetric.spending) {
            KitDropdownRow(L10n.text("ledger.currency"), currency, LedgerCurrency.entries.map { it.code to it.code }, { currency = it })
            Text(L10n.text("ledger.currencyHint"), Modifier.padding(bottom = 10.dp), color = palette.muted, fontSize = 11.sp)
        }
    }
    // An empty result stops here, after the choices and filters, so they stay on screen and the
    // search can be widened. No summary or ranking is drawn.
    if (records.isEmpty()) {
        KitEmptyState(Icons.Filled.CalendarMonth, L10n.text("ledger.noRecords"), L10n.text("ledger.noRecordsHint"))
        return
    }
    // The total card covers the filtered records in every currency, even when the ranking uses
    // only one.
    LedgerSummaryCard(L10n.text("ledger.total"), records)
    Text(L10n.text("ledger.rank"), color = palette.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    // Null unless ranking by spending. The value is handed to the rankings and also decides which
    // figure each row shows.
    val spendingCurrency = currency.takeIf { metric == LedgerMetric.spending }
    LedgerAnalytics.rankings(records, grouping, metric, spendingCurrency).forEach { row ->
        val value = if (spendingCurrency != null) {
            // A row with no amount in the chosen currency shows zero in that currency rather than
            // an amount in another one. Outside spending, the row shows its quantity with the
            // count unit.
            LedgerPresentation.money(mapOf(spendingCurrency to (row.amountsByCurrency[spendingCurrency] ?: 0L)))
        } else {
            "${row.quantity} ${L10n.text("ledger.countUnit")}"
        }
        // Ranked rows get no click action, unlike the rows in the day panel.
        LedgerRankRowView(store, row, showRank = true, value = value)
    }
}

// A labelled row of chips, one per option.
@Composable
private fun <T> LedgerChoices(title: String, options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    // The chips sit in a plain row in the order of options. The selected chip is found with ==, so
    // enum constants compare directly.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = kitPalette().muted, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { option -> ChoiceChip(label(option), option == selected) { onSelect(option) } }
        }
    }
}

// The quantity, per-currency amounts and head counts of some records.
@Composable
private fun LedgerSummaryCard(title: String, records: List<LedgerRecord>) {
    val palette = kitPalette()
    // The totals come from LedgerAnalytics.summarize. The headline passes all the per-currency
    // sums to LedgerPresentation.money together.
    val summary = LedgerAnalytics.summarize(records)
    Column(Modifier.fillMaxWidth().background(palette.surface, RoundedCornerShape(16.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = palette.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(LedgerPresentation.money(summary.amountsByCurrency), color = palette.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(L10n.format("ledger.itemsCount", summary.quantity), color = palette.ink, fontSize = 13.sp)
            Text(L10n.format("ledger.membersCount", summary.memberCount), color = palette.ink, fontSize = 13.sp)
        }
        // The split hint appears only when the records span more than one currency.
        if (summary.amountsByCurrency.size > 1) Text(L10n.text("ledger.splitHint"), color = palette.muted, fontSize = 11.sp)
        // One muted line per product: its name, quantity and per-currency money.
        summary.productRows.forEach { product ->
            Text(
                "${LedgerPresentation.productName(product.id, product.name)} × ${product.quantity} · ${LedgerPresentation.money(product.amountsByCurrency)}",
                color = palette.muted,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Draws one ranked or per-day row. The member is found by id in the current document and may be
 * null; LedgerAvatar receives it as it is. The row is clickable only when onClick is given.
 * showRank switches between the rank number with a share line and a plain quantity line.
 */
@Composable
private fun LedgerRankRowView(store: LedgerStore, row: LedgerRankRow, showRank: Boolean, value: String, onClick: (() -> Unit)? = null) {
    val palette = kitPalette()
    val member = store.document.members.firstOrNull { it.id == row.memberID }
    Row(
        Modifier.fillMaxWidth().background(palette.surface, RoundedCornerShape(16.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (showRank) Text(L10n.format("ledger.rankNumber", row.rank), color = palette.accentText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        LedgerAvatar(member, row.color, 40.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(row.name, color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (row.subtitle.isNotEmpty()) Text(row.subtitle, color = palette.muted, fontSize = 12.sp)
            if (showRank) {
                // A percent NumberFormat multiplies by 100, so a share of 0.25 shows as 25% in the
                // style of the current locale.
                Text("${L10n.text("ledger.share")} ${NumberFormat.getPercentInstance(L10n.currentLocale()).format(row.share)}", color = palette.muted, fontSize = 12.sp)
            } else {
                Text("${L10n.text("ledger.quantity")} ${row.quantity}", color = palette.muted, fontSize = 12.sp)
            }
        }
        Text(value, color = palette.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Shows one record in the chooser: product and quantity, the event name when one was recorded, and
 * the total in the record's own currency. A null total shows as zero.
 */
@Composable
private fun LedgerRecordRow(record: LedgerRecord, onClick: () -> Unit) {
    val palette = kitPalette()
    Row(
        Modifier.fillMaxWidth().background(palette.surface, RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text("${LedgerPresentation.productName(record.productID, record.productNameSnapshot)} × ${record.quantity}", color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            record.eventNameSnapshot?.let { Text(it, color = palette.muted, fontSize = 12.sp) }
        }
        Text(LedgerPresentation.money(mapOf(record.currency to (record.totalMinor ?: 0L))), color = palette.ink, fontSize = 14.sp)
    }
}

// Every stored field of one record, with the way into its editor.
@Composable
private fun LedgerRecordDetails(record: LedgerRecord, onEdit: () -> Unit, onClose: () -> Unit) {
    val palette = kitPalette()
    // An unknown currency code falls back to JPY only for formatting the unit price. The amount
    // line still passes the record's own code to LedgerPresentation.money.
    val currency = LedgerCurrency.fromCode(record.currency) ?: LedgerCurrency.JPY
    KitSheet(L10n.text("ledger.recordDetails"), onClose = onClose) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Label-key and value pairs in display order. A null or empty value drops its row, so
            // absent optional fields leave no blank line.
            listOf(
                "ledger.date" to KitDate.string(LedgerPresentation.date(record.date), "yyyy MMM d EEE"),
                "ledger.member" to "${record.memberNameSnapshot} · ${record.groupNameSnapshot}",
                "ledger.type" to LedgerPresentation.productName(record.productID, record.productNameSnapshot),
                "ledger.quantity" to record.quantity.toString(),
                "ledger.unitPrice" to currency.format(record.unitPriceMinor, L10n.currentLocale()),
                "ledger.amount" to LedgerPresentation.money(mapOf(record.currency to (record.totalMinor ?: 0L))),
                "ledger.event" to record.eventNameSnapshot,
                "ledger.city" to record.citySnapshot,
                "ledger.venue" to record.venueSnapshot,
                "ledger.address" to record.addressSnapshot,
                "ledger.note" to record.note,
            ).forEach { (key, value) ->
                if (!value.isNullOrEmpty()) {
                    Row {
                        Text(L10n.text(key), color = palette.muted, fontSize = 14.sp)
                        Spacer(Modifier.weight(1f))
                        Text(value, color = palette.ink, fontSize = 14.sp, textAlign = TextAlign.End)
                    }
                }
            }
            // Edit hands control back through onEdit, which in LedgerScreen opens the editor on
            // this record.
            Button(
                onClick = onEdit,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = palette.accentFill, contentColor = palette.onAccent),
            ) { Text(L10n.text("ledger.edit"), fontWeight = FontWeight.SemiBold) }
        }
    }
}
