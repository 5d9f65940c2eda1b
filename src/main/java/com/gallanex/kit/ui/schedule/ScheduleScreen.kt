/*
 * Shows the chosen events' sessions for one day on a timeline board. ScheduleScreen works out, on
 * each composition, the shown events, the board's zone, the list of days, the current day and the
 * filtered entries from the store and its own state. TimelineBoard groups the entries into venue
 * tracks through venueTracks and TimelineLayout, and places each SessionBlock by its minutes from
 * the board's start multiplied by MinuteHeight and zoom. A thirty-second ticker refreshes a shared
 * now state, which the today label, the now line and both scroll helpers read. Favourites toggled
 * by long press feed conflict detection: overlapping favourites get a warning mark on the board
 * and a pair count in the header.
 */
package com.gallanex.kit.ui.schedule

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.FestivalEvent
import com.gallanex.kit.core.ScheduleDates
import com.gallanex.kit.core.SessionKind
import com.gallanex.kit.core.TimelineColumnLayout
import com.gallanex.kit.core.TimelineLayout
import com.gallanex.kit.data.ScheduleStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.ChoiceChip
import com.gallanex.kit.ui.common.CircleIconButton
import com.gallanex.kit.ui.common.KitEmptyState
import com.gallanex.kit.ui.theme.KitDate
import com.gallanex.kit.ui.theme.kitPalette
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Board height of one minute, in dp, at zoom 1. */
private const val MinuteHeight = 1.2f

/** Width of the hour axis left of the venue columns, in dp. */
private const val AxisWidth = 46f

/** Space above the first hour and below the last, so their labels are not cut, in dp. */
private const val BoardInset = 8f

/** The zoom button steps through these and wraps round. */
private val ZoomSteps = listOf(1f, 2f, 0.5f)

/** Each lambda is built once and reused, so recomposition passes the same instance instead of a new one. */
internal object ScheduleScreenLabels {
    /** The empty state's Import button. */
    internal val importButton: @Composable RowScope.() -> Unit = { Text(text = L10n.text("import.title")) }

    /** The board's Now button. */
    internal val nowButton: @Composable RowScope.() -> Unit = {
        // The icon's description carries the jump-to-now text, so screen readers announce the
        // action while the visible label stays short.
        Icon(Icons.Filled.MyLocation, L10n.text("schedule.jumpNow"), Modifier.size(15.dp))
        Spacer(modifier = Modifier.width(7.dp))
        Text(text = L10n.text("schedule.now"), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 一个会场列及其场次与 lane 布局。 */
private data class VenueTrack(
    val column: VenueColumn,
    val entries: List<SessionEntry>,
    val layout: TimelineColumnLayout,
)

/**
 * The timetable: the chosen events' sessions of one day on a board with a column per venue and
 * kind, filtered to all or favourite sessions and to one kind.
 */
@Composable
fun ScheduleScreen(store: ScheduleStore) {
    val palette = kitPalette()
    val events = store.document.events
    /**
     * A set, so the effect below is keyed on membership rather than on order or list identity.
     */
    val eventIds = events.map { it.id }.toSet()
    /**
     * Both start as every event when the screen enters composition. knownIds holds the ids seen at
     * the last change, so new events can be told apart from ones the user deselected.
     */
    var selection by remember { mutableStateOf(eventIds) }
    var knownIds by remember { mutableStateOf(eventIds) }
    /**
     * Runs again whenever the id set changes. With known {a, b}, selection {a} and events now {a,
     * c}: the intersection keeps a and c is new, so selection becomes {a, c}, and the deleted b is
     * gone.
     */
    LaunchedEffect(eventIds) {
        // Events that an import or the demo adds join the selection; deleted ones leave it.
        selection = (selection intersect eventIds) + (eventIds - knownIds)
        knownIds = eventIds
    }
    // Null follows today, or the first day when today has no sessions.
    var chosenDay by remember { mutableStateOf<LocalDate?>(null) }
    var mineOnly by remember { mutableStateOf(false) }
    var kindFilter by remember { mutableStateOf<SessionKind?>(null) }
    /**
     * Starts at the first zoom step, 1.
     */
    var zoom by remember { mutableFloatStateOf(ZoomSteps.first()) }
    var detail by remember { mutableStateOf<SessionEntry?>(null) }
    var importOpen by remember { mutableStateOf(false) }
    var eventsOpen by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    /**
     * Kept as a MutableState object rather than a delegated value, so the board and the scroll
     * helpers can read the latest time themselves when they run.
     */
    val nowState = remember { mutableStateOf(Instant.now()) }
    LaunchedEffect(Unit) {
        // A coarse tick keeps the now line and the today label current without redrawing every frame.
        while (true) {
            // Thirty seconds between updates, so the now line can lag real time by up to that
            // much.
            delay(30_000)
            nowState.value = Instant.now()
        }
    }
    /**
     * Keyed on the message, so a different message restarts the 2.5 second timer. Setting the same
     * text again while it shows does not restart it, and it clears when the first timer ends.
     */
    LaunchedEffect(notice) {
        if (notice != null) {
            delay(2_500)
            notice = null
        }
    }

    /**
     * Shown events keep the store's order, which venueTracks later uses to order the columns.
     */
    val shown = events.filter { it.id in selection }
    // The board and the details read times in the first shown event's zone.
    val zone = shown.firstOrNull()?.timeZoneValue ?: ZoneId.systemDefault()
    /**
     * The days are the sorted union of every shown event's days, each listed once.
     */
    val days = shown.flatMap { it.days }.distinct().sorted()
    /**
     * Today is taken in the board's zone, so it can differ from the device's date when the first
     * shown event lies in another zone.
     */
    val today = nowState.value.atZone(zone).toLocalDate()
    /**
     * Fallback chain: the chosen day if a shown event still has it, else today if present, else
     * the earliest day, else null when nothing is shown. Deselecting the event that owned the
     * chosen day moves the board without clearing chosenDay.
     */
    val day = chosenDay?.takeIf { it in days } ?: today.takeIf { it in days } ?: days.firstOrNull()
    /**
     * Each session of the day becomes a SessionEntry paired with its event.
     */
    val dayEntries = if (day == null) emptyList() else shown.flatMap { event ->
        event.sessions(day).map { SessionEntry(event, it) }
    }
    /**
     * The board's entries apply the mine-only and kind filters on top of the day.
     */
    val entries = dayEntries.filter { entry ->
        (!mineOnly || store.isFavorite(entry.id)) && (kindFilter == null || entry.session.kind == kindFilter)
    }
    /**
     * Favourites come from the unfiltered day, so the count and the conflict marks ignore the kind
     * and mine-only filters.
     */
    val favorites = dayEntries.filter { store.isFavorite(it.id) }
    val conflicts = timeConflicts(favorites)

    /**
     * A Box, so the notice toast can float over the bottom of the column.
     */
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(top = 10.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(L10n.text("schedule.title"), fontSize = 29.sp, fontWeight = FontWeight.Bold, color = palette.ink)
                if (store.isDemo) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        L10n.text("schedule.demo"),
                        modifier = Modifier
                            .background(palette.surfaceMuted, RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = palette.accentText,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.weight(1f))
                CircleIconButton(
                    icon = Icons.Filled.Download,
                    contentDescription = L10n.text("schedule.import"),
                    onClick = { importOpen = true },
                )
            }

            // With no events at all, the import prompt replaces every filter and the board.
            if (events.isEmpty()) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
                    KitEmptyState(
                        icon = Icons.Filled.Event,
                        title = L10n.text("schedule.empty"),
                        subtitle = L10n.text("schedule.emptyHint"),
                    )
                    Button(
                        onClick = { importOpen = true },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = palette.accentFill,
                            contentColor = palette.onAccent,
                        ),
                        content = ScheduleScreenLabels.importButton,
                    )
                }
            } else {
                // The filters scroll sideways when they outgrow the width.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The events chip reads "all events", the plain events label when nothing is
                    // shown, or the shown names joined by commas. It counts as selected whenever
                    // anything is shown, and a tap opens the selection sheet.
                    ChoiceChip(
                        title = when {
                            shown.size == events.size -> L10n.text("schedule.allEvents")
                            shown.isEmpty() -> L10n.text("schedule.events")
                            else -> shown.joinToString(", ") { it.name }
                        },
                        selected = shown.isNotEmpty(),
                        onClick = { eventsOpen = true },
                    )
                    // All and Mine are the two sides of one toggle. The kind chips set kindFilter,
                    // where null means every kind.
                    ChoiceChip(title = L10n.text("schedule.all"), selected = !mineOnly, onClick = { mineOnly = false })
                    ChoiceChip(title = L10n.text("schedule.mine"), selected = mineOnly, onClick = { mineOnly = true })
                    ChoiceChip(
                        title = L10n.text("schedule.allKinds"),
                        selected = kindFilter == null,
                        onClick = { kindFilter = null },
                    )
                    ChoiceChip(
                        title = L10n.text("schedule.live"),
                        selected = kindFilter == SessionKind.live,
                        onClick = { kindFilter = SessionKind.live },
                    )
                    ChoiceChip(
                        title = L10n.text("schedule.goods"),
                        selected = kindFilter == SessionKind.goods,
                        onClick = { kindFilter = SessionKind.goods },
                    )
                }
                Spacer(Modifier.height(10.dp))
                // One pill per day, in the order of days; a tap stores that day in chosenDay.
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(
                        count = days.size,
                        key = ItemKeyAt({ it.toString() }, days),
                        contentType = ContentTypeAt(DefaultItemKey, days),
                    ) { index ->
                        val option = days[index]
                        val selected = option == day
                        Column(
                            Modifier
                                .background(if (selected) palette.accentFill else palette.surface, RoundedCornerShape(12.dp))
                                .clickable { chosenDay = option }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Today's pill says today. The others are numbered by their position
                            // in days, so a gap between dates does not skip a number.
                            Text(
                                if (option == today) L10n.text("schedule.today") else "${L10n.text("schedule.day")} ${index + 1}",
                                color = if (selected) palette.onAccent else palette.muted,
                                fontSize = 11.sp,
                            )
                            Text(
                                KitDate.string(option, "M/d EEE"),
                                color = if (selected) palette.onAccent else palette.ink,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(L10n.text("schedule.date"), color = palette.muted, fontSize = 11.sp)
                        day?.let { Text(KitDate.string(it, "yyyy.MM.dd EEE"), color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                    }
                    // Each tap steps zoom through ZoomSteps and wraps round: 1 → 2 → 0.5 → 1. A
                    // value not in the list gives indexOf -1 and lands on the first step.
                    Row(
                        Modifier
                            .background(palette.surfaceMuted, RoundedCornerShape(50))
                            .clickable { zoom = ZoomSteps[(ZoomSteps.indexOf(zoom) + 1) % ZoomSteps.size] }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.ZoomIn, L10n.text("schedule.zoom"), Modifier.size(16.dp), tint = palette.ink)
                        Spacer(Modifier.width(4.dp))
                        // The label shows the grid spacing for the current zoom, not the zoom
                        // factor.
                        Text(L10n.format("schedule.minutes", gridMinutes(zoom)), color = palette.ink, fontSize = 12.sp)
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (favorites.isEmpty()) {
                        Text(L10n.text("schedule.favoriteHint"), color = palette.muted, fontSize = 12.sp)
                    } else {
                        Text(L10n.format("schedule.favoritesCount", favorites.size), color = palette.muted, fontSize = 12.sp)
                    }
                    // The conflict count is pairs, not sessions. Two overlapping favourites mark 2
                    // sessions and count 1 pair; three that all overlap mark 3 and count 3.
                    if (conflicts.isNotEmpty()) {
                        Spacer(Modifier.width(10.dp))
                        Icon(Icons.Filled.Warning, null, Modifier.size(13.dp), tint = palette.warningText)
                        Spacer(Modifier.width(4.dp))
                        Text(
                            L10n.format("schedule.conflictsCount", conflictPairs(favorites)),
                            color = palette.warningText,
                            fontSize = 12.sp,
                        )
                    }
                }
                when {
                    // The order decides the state: first a day with no sessions at all, then
                    // mine-only with nothing left. A kind filter that empties the board still
                    // draws the board and its axis, because dayEntries is not empty.
                    dayEntries.isEmpty() -> KitEmptyState(
                        icon = Icons.Filled.EventBusy,
                        title = L10n.text("schedule.noEvents"),
                        subtitle = L10n.text("schedule.noEventsHint"),
                    )
                    mineOnly && entries.isEmpty() -> KitEmptyState(
                        icon = Icons.Filled.StarBorder,
                        title = L10n.text("schedule.noFavorites"),
                        subtitle = L10n.text("schedule.noFavoritesHint"),
                    )
                    else -> {
                        // dayEntries is non-empty here, which requires a non-null day, so the
                        // assertion holds. The window comes from all of the day's sessions, so
                        // changing the filters never resizes the board.
                        val (start, end) = boardWindow(dayEntries, day!!, zone)
                        // The toggle callback reads the favourite state before toggling, so the
                        // notice matches the change just made.
                        TimelineBoard(
                            entries = entries,
                            events = shown,
                            start = start,
                            end = end,
                            zone = zone,
                            zoom = zoom,
                            nowState = nowState,
                            isFavorite = store::isFavorite,
                            conflicts = conflicts,
                            onOpen = { detail = it },
                            onToggle = { entry ->
                                val added = !store.isFavorite(entry.id)
                                store.toggleFavorite(entry.id)
                                notice = L10n.text(if (added) "schedule.favoriteAdded" else "schedule.favoriteRemoved")
                            },
                            onNotice = { notice = it },
                        )
                    }
                }
            }
        }
        // The toast shows the current notice above the bottom edge until the notice timer clears
        // it.
        notice?.let { message ->
            Text(
                message,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 70.dp)
                    .background(palette.ink, RoundedCornerShape(50))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = palette.onInk,
                fontSize = 13.sp,
            )
        }
    }

    /**
     * The details sheet uses the board's zone for its times.
     */
    detail?.let { entry -> SessionDetailSheet(entry, store, zone) { detail = null } }
    if (eventsOpen) {
        // The selection sheet writes straight into selection. The sync effect above later only
        // adds new events and drops deleted ones.
        EventSelectionSheet(store, selection, { selection = it }) { eventsOpen = false }
    }
    if (importOpen) {
        ImportSheet(store) { importOpen = false }
    }
}

/** Favourite sessions that overlap another favourite, by favourite ID. */
private fun timeConflicts(favorites: List<SessionEntry>): Set<String> = favorites
    .filter { entry -> favorites.any { it !== entry && overlaps(it, entry) } }
    .map { it.id }
    .toSet()

/** Each overlapping pair of favourites counts once. */
private fun conflictPairs(favorites: List<SessionEntry>): Int =
    favorites.indices.sumOf { i -> (i + 1 until favorites.size).count { j -> overlaps(favorites[i], favorites[j]) } }

/** Back-to-back sessions, one ending as the other starts, do not overlap. */
private fun overlaps(a: SessionEntry, b: SessionEntry): Boolean =
    a.session.startsAt < b.session.endsAt && b.session.startsAt < a.session.endsAt

/**
 * Spacing of grid lines and axis labels: zoom 2 or more gives 15 minutes, zoom from 1 up to 2
 * gives 30, and anything lower gives 60.
 */
private fun gridMinutes(zoom: Float): Int = when {
    zoom >= 2f -> 15
    zoom >= 1f -> 30
    else -> 60
}

/**
 * The board runs from the full hour before the day's first session to the full hour after its
 * last end, kept inside the day; sessions over midnight are cut at the day's edge.
 */
private fun boardWindow(entries: List<SessionEntry>, day: LocalDate, zone: ZoneId): Pair<Instant, Instant> {
    // Needs at least one entry, because minOf and maxOf throw on an empty list; the only caller
    // passes a non-empty day.
    val dayStart = day.atStartOfDay(zone).toInstant()
    val dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant()
    // Truncation works on the zoned time, so the boundary is a full hour in this zone.
    val first = entries.minOf { it.session.startsAt }.atZone(zone).truncatedTo(ChronoUnit.HOURS).toInstant()
    val lastEnd = entries.maxOf { it.session.endsAt }
    val lastHour = lastEnd.atZone(zone).truncatedTo(ChronoUnit.HOURS).toInstant()
    val start = maxOf(dayStart, first)
    // The end rounds up only when it is not already on the hour. Sessions from 13:20 to 18:45 give
    // a board from 13:00 to 19:00, and a last end at 18:00 stays at 18:00. Both ends are then held
    // inside the day.
    val end = minOf(dayEnd, if (lastHour < lastEnd) lastHour.plusSeconds(3600) else lastHour)
    // An event in another zone can place its day's sessions outside this zone's day.
    return if (end > start) start to end else dayStart to dayEnd
}

/** Minutes from the board's start to the block's top, never above the board. */
private fun blockTop(entry: SessionEntry, start: Instant): Float =
    max(0.0, ScheduleDates.minutes(entry.session.startsAt, start)).toFloat()

/** Minutes of the session that lie on the board. */
private fun blockMinutes(entry: SessionEntry, start: Instant, end: Instant): Float =
    (min(ScheduleDates.minutes(entry.session.endsAt, start), ScheduleDates.minutes(end, start)) -
        max(0.0, ScheduleDates.minutes(entry.session.startsAt, start))).toFloat()

/**
 * Groups sessions into one column per event, venue and kind. Columns are ordered by the event's
 * place in events, then the venue's place in its event's venue list, then the kind's declaration
 * order.
 */
private fun venueTracks(
    entries: List<SessionEntry>,
    events: List<FestivalEvent>,
    typography: TimelineTypography,
    minute: Float,
    start: Instant,
    end: Instant,
): List<VenueTrack> = entries
    .groupBy { VenueColumn(it.event, it.venue, it.session.kind) }
    .toList()
    .sortedWith(
        compareBy(
            { (column, _) -> events.indexOfFirst { it.id == column.event.id } },
            { (column, _) -> column.event.venues.indexOfFirst { it.id == column.venue.id } },
            { (column, _) -> column.kind.ordinal },
        ),
    )
    .map { (column, columnEntries) ->
        // Lanes are as wide as the longest name needs at the smallest size, so names wrap rather
        // than vanish.
        val laneWidth = columnEntries.maxOf {
            // The height passed is the block's on-board minutes multiplied by minute, so lane
            // widths are worked out again whenever zoom changes.
            typography.laneWidth(it.artist, blockMinutes(it, start, end) * minute, 110f, 10f)
        }
        // The column layout supplies the track's width and each session's relative placement;
        // TimelineBoard uses these for the header and for the blocks alike.
        VenueTrack(column, columnEntries, TimelineLayout.column(columnEntries.map { it.item }, 120.0, laneWidth.toDouble()))
    }

/**
 * Draws the venue headers, hour axis, venue columns, session blocks, now line and Now button for
 * one window. Vertical positions are minutes from start multiplied by minute dp; the now line also
 * adds BoardInset. The header row and the board row share one horizontal scroll state.
 */
@Composable
private fun TimelineBoard(
    entries: List<SessionEntry>,
    events: List<FestivalEvent>,
    start: Instant,
    end: Instant,
    zone: ZoneId,
    zoom: Float,
    nowState: MutableState<Instant>,
    isFavorite: (String) -> Boolean,
    conflicts: Set<String>,
    onOpen: (SessionEntry) -> Unit,
    onToggle: (SessionEntry) -> Unit,
    onNotice: (String) -> Unit,
) {
    val palette = kitPalette()
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val vertical = rememberScrollState()
    val horizontal = rememberScrollState()
    var viewportHeight by remember { mutableFloatStateOf(0f) }
    // Rebuilt on each composition around a remembered text measurer and the current density.
    val typography = TimelineTypography(rememberTextMeasurer(), density.density)
    // Dp per minute at this zoom: 1.2 at zoom 1, 2.4 at 2, and 0.6 at 0.5.
    val minute = MinuteHeight * zoom
    // The board's length in minutes. A window from 13:00 to 19:00 is 360 minutes, which is 432 dp
    // tall at zoom 1.
    val total = ScheduleDates.minutes(end, start).toFloat()
    val grid = gridMinutes(zoom)
    val tracks = venueTracks(entries, events, typography, minute, start, end)

    // A new day or zoom opens at the current time when it is on the board, else at the top.
    LaunchedEffect(start, zoom, viewportHeight) {
        // viewportHeight stays 0 until the first size report, so the first scroll waits for it.
        // The effect also runs again whenever that height changes.
        if (viewportHeight > 0f) {
            timelineBoardScrollToTopAction(this, nowState, start, end, density, viewportHeight, zoom, vertical)
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // Venue headers scroll sideways with the board but stay in place when it scrolls down.
            Row(Modifier.fillMaxWidth().horizontalScroll(horizontal)) {
                // A gap as wide as the axis, so each header sits over its own column.
                Spacer(Modifier.width(AxisWidth.dp))
                tracks.forEach { track ->
                    Row(
                        Modifier.width(track.layout.width.toFloat().dp).padding(horizontal = 6.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier.size(8.dp).background(
                                palette.readableDataColor(track.column.venue.color),
                                RoundedCornerShape(4.dp),
                            ),
                        )
                        Spacer(Modifier.width(5.dp))
                        Text(
                            track.column.venue.name,
                            modifier = Modifier.weight(1f),
                            color = palette.ink,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The icon names the column's kind, live or goods, both visually and for
                        // screen readers.
                        val live = track.column.kind == SessionKind.live
                        Icon(
                            if (live) Icons.Filled.GraphicEq else Icons.Filled.ShoppingBag,
                            L10n.text(if (live) "schedule.live" else "schedule.goods"),
                            Modifier.size(13.dp),
                            tint = palette.muted,
                        )
                    }
                }
            }
            // onSizeChanged comes before verticalScroll, so it reports the visible viewport in
            // pixels rather than the scrolled content. The now line drawn below scrolls with the
            // content.
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .onSizeChanged { viewportHeight = it.height.toFloat() }
                    .verticalScroll(vertical),
            ) {
                // BoardInset pads above and below, so every minute-based y inside this row sits
                // BoardInset lower in the scroll content.
                Row(Modifier.horizontalScroll(horizontal).padding(vertical = BoardInset.dp)) {
                    // Labels run from minute 0 in steps of grid up to total, each nudged 6 dp up
                    // to centre on its line; 360 minutes at a grid of 30 gives 13 labels.
                    Box(Modifier.width(AxisWidth.dp).height((total * minute).dp)) {
                        var mark = 0
                        while (mark <= total) {
                            Text(
                                KitDate.time(start.plusSeconds(mark * 60L), zone),
                                modifier = Modifier.offset(x = 6.dp, y = (mark * minute - 6f).dp),
                                color = palette.muted,
                                fontSize = 9.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                            mark += grid
                        }
                    }
                    tracks.forEach { track ->
                        val width = track.layout.width.toFloat()
                        val color = palette.readableDataColor(track.column.venue.color)
                        // Placements are indexed by entry id so each block finds its own.
                        val placements = track.layout.placements.associateBy { it.id }
                        Box(
                            Modifier
                                .width(width.dp)
                                .height((total * minute).dp)
                                .drawBehind {
                                    // A left divider, then horizontal lines at the same minutes as
                                    // the axis labels.
                                    drawLine(palette.line, Offset(0f, 0f), Offset(0f, size.height), 1f)
                                    var line = 0
                                    while (line <= total) {
                                        val y = (line * minute).dp.toPx()
                                        drawLine(palette.line, Offset(0f, y), Offset(size.width, y), 1f)
                                        line += grid
                                    }
                                },
                        ) {
                            // The horizontal place is the placement's fraction of the column
                            // width. The top and height are minutes multiplied by minute, so a
                            // block that starts before the board is clipped at the top.
                            track.entries.forEach { entry ->
                                val placement = placements.getValue(entry.id)
                                SessionBlock(
                                    entry = entry,
                                    left = (placement.relativeX * width).toFloat(),
                                    width = (placement.relativeWidth * width).toFloat(),
                                    top = blockTop(entry, start) * minute,
                                    height = blockMinutes(entry, start, end) * minute,
                                    color = color,
                                    favorite = isFavorite(entry.id),
                                    conflict = entry.id in conflicts,
                                    typography = typography,
                                    zone = zone,
                                    onOpen = onOpen,
                                    onToggle = onToggle,
                                )
                            }
                        }
                    }
                }
                // The now line shows only while now lies inside the window. It spans the viewport
                // width and is outside the sideways scroll.
                if (isNowVisible(start, end, nowState.value)) {
                    // BoardInset is added because the board row is padded by it.
                    val y = ScheduleDates.minutes(nowState.value, start).toFloat() * minute + BoardInset
                    Box(
                        Modifier
                            .offset(y = y.dp)
                            .fillMaxWidth()
                            .height(2.dp)
                            .background(palette.accent)
                            .semantics { contentDescription = L10n.text("schedule.now") },
                    )
                }
            }
        }
        // The Now button first shows a notice when now is off the board, then scrolls: to centre
        // on now with animation, or back to the top.
        Button(
            onClick = {
                if (!isNowVisible(start, end, nowState.value)) onNotice(L10n.text("schedule.noCurrentTime"))
                timelineBoardScrollToNowAction(scope, nowState, start, end, density, viewportHeight, zoom, vertical)
            },
            modifier = Modifier.align(Alignment.BottomEnd).padding(14.dp),
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(
                containerColor = palette.ink,
                contentColor = palette.onInk,
            ),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            content = ScheduleScreenLabels.nowButton,
        )
    }
}

/** One session on the board; a tap opens its details, a long press toggles the favourite. */
@Composable
private fun SessionBlock(
    entry: SessionEntry,
    left: Float,
    width: Float,
    top: Float,
    height: Float,
    color: Color,
    favorite: Boolean,
    conflict: Boolean,
    typography: TimelineTypography,
    zone: ZoneId,
    onOpen: (SessionEntry) -> Unit,
    onToggle: (SessionEntry) -> Unit,
) {
    val palette = kitPalette()
    // The vertical padding depends on the block's height. available is the height left over, never
    // below 1.
    val inset = TimelineTypography.verticalInset(height)
    val available = max(height - inset * 2f, 1f)
    // 28 + 6 + 3 are kept free beside the text for the marks, the stripe and its gap, as laneWidth
    // measured them.
    val fit = typography.fit(entry.artist, max(width - 28f - 6f - 3f, 1f), available, 13f, 10f)
    // The time line shows only if the fitted name leaves at least one full time line of height.
    val showTime = available - fit.height >= typography.timeLineHeight()
    val shape = RoundedCornerShape(6.dp)
    // The +1 offset and the -2 width and -1 height leave a hairline gap between neighbouring
    // blocks. Favourites get a thicker border in the venue colour.
    Row(
        Modifier
            .offset(x = (left + 1f).dp, y = top.dp)
            .size(width = max(width - 2f, 1f).dp, height = max(height - 1f, 1f).dp)
            .background(color.copy(alpha = 0.16f), shape)
            .border(if (favorite) 1.5.dp else 0.5.dp, if (favorite) color else palette.line, shape)
            .combinedClickable(onClick = { onOpen(entry) }, onLongClick = { onToggle(entry) })
            .padding(vertical = inset.dp),
    ) {
        // The solid venue-colour stripe on the leading edge, 3 dp as reserved in the fit.
        Box(Modifier.width(3.dp).fillMaxHeight().background(color, RoundedCornerShape(2.dp)))
        Column(Modifier.weight(1f).padding(start = 6.dp)) {
            // A line count of 0 from fit means no limit.
            Text(
                entry.artist,
                style = typography.labelStyle(fit.fontSize),
                color = palette.ink,
                maxLines = if (fit.lineCount == 0) Int.MAX_VALUE else fit.lineCount,
                overflow = TextOverflow.Ellipsis,
            )
            if (showTime) {
                Text(
                    "${KitDate.time(entry.session.startsAt, zone)}–${KitDate.time(entry.session.endsAt, zone)}",
                    style = typography.labelStyle(9f, FontWeight.Medium, true),
                    color = palette.muted,
                    maxLines = 1,
                )
            }
        }
        // The 28 dp column matches the space reserved for the favourite and conflict marks.
        Column(Modifier.width(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (favorite) {
                Icon(Icons.Filled.Star, L10n.text("ledger.member.favorite"), Modifier.size(13.dp), tint = color)
            }
            if (conflict) {
                Icon(Icons.Filled.Warning, L10n.text("schedule.timeConflict"), Modifier.size(13.dp), tint = palette.warningText)
            }
        }
    }
}

/** True while now lies on the board: from its start up to, not including, its end. */
internal fun isNowVisible(start: Instant, end: Instant, now: Instant): Boolean = now >= start && now < end

/** Scrolls the board so the current time sits in the middle of the viewport, or as near as it can. */
internal fun scrollToNow(
    density: Density,
    viewportHeight: Float,
    scope: CoroutineScope,
    nowState: MutableState<Instant>,
    start: Instant,
    zoom: Float,
    vertical: ScrollState,
    animated: Boolean,
) {
    // y in pixels: minutes since start, times dp per minute, plus BoardInset, converted with
    // density. At zoom 1, 90 minutes gives 116 dp; at density 2 that is 232 px, and with a 1000 px
    // viewport 232 - 500 is below 0, so the target is 0.
    val y = with(density) {
        (ScheduleDates.minutes(nowState.value, start).toFloat() * MinuteHeight * zoom + BoardInset).dp.toPx()
    }
    val target = (y - viewportHeight / 2f).roundToInt().coerceAtLeast(0)
    // The scroll runs on the caller's scope, so this function returns before the scroll finishes.
    scope.launch {
        if (animated) vertical.animateScrollTo(target) else vertical.scrollTo(target)
    }
}

/**
 * The Now button's action; it reads nowState when tapped, not at composition.
 */
private fun timelineBoardScrollToNowAction(
    scope: CoroutineScope,
    nowState: MutableState<Instant>,
    start: Instant,
    end: Instant,
    density: Density,
    viewportHeight: Float,
    zoom: Float,
    vertical: ScrollState,
) {
    val now = nowState.value
    // Inside the start-to-end window the board centres on the current time with animation;
    // otherwise it glides back to the top.
    if (isNowVisible(start, end, now)) {
        scrollToNow(
            density = density,
            viewportHeight = viewportHeight,
            scope = scope,
            nowState = nowState,
            start = start,
            zoom = zoom,
            vertical = vertical,
            animated = true,
        )
    } else {
        scope.launch { vertical.animateScrollTo(0) }
    }
}

/**
 * Run from the board's LaunchedEffect with that effect's scope, so a new day, zoom or viewport
 * height cancels a pending jump along with the effect.
 */
private fun timelineBoardScrollToTopAction(
    scope: CoroutineScope,
    nowState: MutableState<Instant>,
    start: Instant,
    end: Instant,
    density: Density,
    viewportHeight: Float,
    zoom: Float,
    vertical: ScrollState,
) {
    val now = nowState.value
    if (isNowVisible(start, end, now)) {
        // Same choice as the scroll-to-now action, but the move is instant, and falling back to
        // the top skips animation too.
        scrollToNow(
            density = density,
            viewportHeight = viewportHeight,
            scope = scope,
            nowState = nowState,
            start = start,
            zoom = zoom,
            vertical = vertical,
            animated = false,
        )
    } else {
        scope.launch { vertical.scrollTo(0) }
    }
}
