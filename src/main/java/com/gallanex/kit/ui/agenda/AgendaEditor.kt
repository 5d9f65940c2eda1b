/*
 * Edits one agenda entry in a sheet and saves it through AgendaStore. The draft entry takes kind,
 * title, all-day flag, zone, city, place, venue and notes at once. Start, end and every flight
 * leg's times stay as typed text, because half-typed text cannot be an instant yet. Only save
 * turns that text into instants through editedEntry, runs the importer's validation on the result,
 * and then upserts it. The city, place and zone pickers are open while their state is set and
 * close when onClose clears it; a pick goes to whichever setter that state holds.
 */
package com.gallanex.kit.ui.agenda

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.AgendaCity
import com.gallanex.kit.core.AgendaCore
import com.gallanex.kit.core.AgendaDocument
import com.gallanex.kit.core.AgendaEntry
import com.gallanex.kit.core.AgendaError
import com.gallanex.kit.core.AgendaFlight
import com.gallanex.kit.core.AgendaImporter
import com.gallanex.kit.core.AgendaKind
import com.gallanex.kit.core.AgendaPlace
import com.gallanex.kit.core.LedgerDates
import com.gallanex.kit.data.AgendaStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.ChoiceChip
import com.gallanex.kit.ui.common.KitField
import com.gallanex.kit.ui.common.KitSheet
import com.gallanex.kit.ui.theme.kitPalette
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// 保存按钮文案。
private val agendaSaveLabel: @Composable RowScope.() -> Unit = {
    Text(L10n.text("agenda.save"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

// Times are typed as "2025-05-01 18:00" in the zone beside them. The root locale keeps the
// digits and the parsing the same in every app language.
private val agendaEditorTime = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm", Locale.ROOT)

/** A flight leg as the editor holds it: the leg plus its departure and arrival as typed. */
private data class AgendaFlightDraft(
    val flight: AgendaFlight,
    val departureText: String,
    val arrivalText: String,
)

/**
 * Sheet that edits every field of one entry and saves it through the store. The entry is checked
 * with AgendaImporter's rules first, so the editor never stores what an import would reject; the
 * first broken rule shows its agenda.error text and nothing is saved.
 */
@Composable
fun AgendaEditor(
    store: AgendaStore,
    original: AgendaEntry,
    isNew: Boolean,
    onSaved: (AgendaEntry) -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = kitPalette()
    // Starts as the entry being edited. Its startsAt, endsAt and flights keep their old values
    // until save, since the editor reads times only from the text fields and legs below.
    var draft by remember { mutableStateOf(original) }
    // All-day entries are typed as days, and the end shows the last day covered rather than the
    // exclusive midnight that is stored.
    var startText by remember {
        // For a timed entry the stored instant is shown as wall-clock time in the entry's own
        // zone: 10:00 UTC in a zone two hours ahead reads 2025-05-01 12:00.
        mutableStateOf(
            if (original.isAllDay) LedgerDates.string(original.startDay())
            else agendaEditorTime.format(original.startsAt.atZone(original.timeZoneValue)),
        )
    }
    // For an all-day entry the day typed here is the last day covered. editedEntry adds one day
    // back, so a typed end of 2025-05-03 saves as the midnight that starts 4 May.
    var endText by remember {
        mutableStateOf(
            if (original.isAllDay) LedgerDates.string(original.endDisplayDay())
            else agendaEditorTime.format(original.endsAt.atZone(original.timeZoneValue)),
        )
    }
    // One draft per stored leg, in stored order. Each time is written in the leg's own zone when
    // AgendaCore.zoneOrNull accepts it, otherwise in the entry's zone; a leg with no time gets
    // empty text.
    var legs by remember {
        mutableStateOf(
            original.flights.map { flight ->
                AgendaFlightDraft(
                    flight = flight,
                    departureText = legText(flight.departureAt, flight.departureTimeZone, original.timeZoneValue),
                    arrivalText = legText(flight.arrivalAt, flight.arrivalTimeZone, original.timeZoneValue),
                )
            },
        )
    }
    // Only save sets this, so an old message stays on screen while the fields are edited, until
    // the next save replaces or keeps it.
    var error by remember { mutableStateOf<String?>(null) }
    // A plain flag is enough here because the city picker only ever fills the entry's city.
    var cityPickerOpen by remember { mutableStateOf(false) }
    // The open place picker hands its choice to this setter, which knows the field it fills: the
    // entry's place or one end of a leg. Null means no picker is open.
    var placeTarget by remember { mutableStateOf<((AgendaPlace) -> Unit)?>(null) }
    // The open zone picker's current zone and the setter it reports to.
    var zoneTarget by remember { mutableStateOf<Pair<String, (String) -> Unit>?>(null) }

    // Builds a new list with the leg at index replaced by change(leg), so the state sees a new
    // value. An index outside the list leaves every leg as it was.
    fun updateLeg(index: Int, change: (AgendaFlightDraft) -> AgendaFlightDraft) {
        legs = legs.mapIndexed { i, leg -> if (i == index) change(leg) else leg }
    }

    fun save() {
        // Both kinds of failure land in the one catch. editedEntry throws for unreadable times,
        // and validate checks a one-entry document, so the same rules as an import apply to the
        // result.
        val entry = try {
            editedEntry(draft, startText, endText, legs).also {
                AgendaImporter.validate(AgendaDocument(listOf(it)))
            }
        } catch (e: AgendaError) {
            // The error is shown through its key as localised text, and the sheet stays open with
            // every field as typed.
            error = L10n.text(e.key)
            return
        }
        // If upsert reports failure, the sheet stays open with the fields as typed, so save can be
        // tried again.
        if (store.upsert(entry)) {
            // The caller receives the built entry, not the draft: it has parsed times and only the
            // legs a flight keeps. onDismiss then closes the sheet.
            onSaved(entry)
            onDismiss()
        } else {
            // The message is shown here, so it is taken off the store to keep the screen's
            // storage alert from repeating it.
            error = store.storageError
            store.storageError = null
        }
    }

    KitSheet(title = L10n.text(if (isNew) "agenda.add" else "agenda.edit"), onClose = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(L10n.text("agenda.kind"), color = palette.muted, fontSize = 12.sp)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Changing kind keeps the legs in the editor. editedEntry drops them at save only
                // when the kind is not flight, so switching back to flight shows them again.
                AgendaKind.entries.forEach { kind ->
                    ChoiceChip(
                        title = kind.displayName(),
                        selected = draft.kind == kind,
                        onClick = { draft = draft.copy(kind = kind) },
                    )
                }
            }
            KitField(L10n.text("agenda.name"), draft.title) { draft = draft.copy(title = it) }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(L10n.text("agenda.allDay"), color = palette.ink, fontSize = 14.sp)
                    Text(L10n.text("agenda.allDay.hint"), color = palette.muted, fontSize = 11.sp)
                }
                Switch(
                    checked = draft.isAllDay,
                    onCheckedChange = { allDay ->
                        // Turning all day on keeps only the typed days.
                        if (allDay) {
                            // take(10) keeps the day part of a time, so "2025-05-01 18:00" becomes
                            // "2025-05-01". Turning all day off leaves that day text, which
                            // editedInstant rejects until a clock time is added.
                            startText = startText.trim().take(10)
                            endText = endText.trim().take(10)
                        }
                        draft = draft.copy(isAllDay = allDay)
                    },
                )
            }
            KitField(L10n.text("agenda.starts"), startText) { startText = it }
            KitField(L10n.text("agenda.ends"), endText) { endText = it }
            // Changing the zone does not convert the typed start and end. At save they are read as
            // wall-clock times in the new zone.
            AgendaEditorRow(Icons.Filled.Public, L10n.text("agenda.timeZone"), zoneText(draft.timeZone)) {
                zoneTarget = draft.timeZone to { zone: String -> draft = draft.copy(timeZone = zone) }
            }
            Text(L10n.text("agenda.timeZone.hint"), color = palette.muted, fontSize = 11.sp)

            // A typed name keeps no coordinates; the search fills in the found city whole.
            KitField(L10n.text("agenda.city"), draft.city?.name.orEmpty()) { typed ->
                draft = draft.copy(city = typed.takeIf { it.isNotEmpty() }?.let { AgendaCity(name = it) })
            }
            Text(L10n.text("agenda.city.manualHint"), color = palette.muted, fontSize = 11.sp)
            // The value shown is the current city's country, not its name, which the field above
            // already shows.
            AgendaEditorRow(Icons.Filled.Search, L10n.text("agenda.city.search"), draft.city?.country.orEmpty()) {
                cityPickerOpen = true
            }

            // Flights keep their places on the legs, as the detail sheet shows them.
            if (draft.kind != AgendaKind.flight) {
                AgendaEditorRow(Icons.Filled.Place, L10n.text("agenda.place"), draft.location?.name.orEmpty()) {
                    // Setting this setter opens AgendaPlacePicker below; a pick replaces the whole
                    // location, address included.
                    placeTarget = { place: AgendaPlace -> draft = draft.copy(location = place) }
                }
                draft.location?.let { place ->
                    if (place.address.isNotEmpty()) {
                        Text(place.address, color = palette.muted, fontSize = 12.sp)
                    }
                    // Shown only while a place is set. Clearing sets location to null, which also
                    // hides the address line.
                    AgendaEditorRow(Icons.Filled.Close, L10n.text("agenda.place.clear"), "") {
                        draft = draft.copy(location = null)
                    }
                }
                KitField(L10n.text("agenda.venue"), draft.venue) { draft = draft.copy(venue = it) }
            }
            KitField(L10n.text("agenda.notes"), draft.notes, singleLine = false, maxLines = 4) {
                draft = draft.copy(notes = it)
            }

            if (draft.kind == AgendaKind.flight) {
                Text(
                    L10n.text("agenda.flights"),
                    color = palette.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Each callback captures the index at composition and changes the leg through
                // updateLeg against the current list. After a removal, the rows recompose with the
                // shifted indices.
                legs.forEachIndexed { index, leg ->
                    val flight = leg.flight
                    // A leg without its own zone is read in the entry's zone.
                    val departureZone = flight.departureTimeZone ?: draft.timeZone
                    val arrivalZone = flight.arrivalTimeZone ?: draft.timeZone
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(palette.surface, RoundedCornerShape(14.dp))
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        KitField(L10n.text("agenda.flight.number"), flight.number) { value ->
                            updateLeg(index) { it.copy(flight = it.flight.copy(number = value)) }
                        }
                        // An emptied airline field is stored as null rather than empty text, as
                        // are the airport fields below.
                        KitField(L10n.text("agenda.flight.airline"), flight.airline.orEmpty()) { value ->
                            updateLeg(index) { it.copy(flight = it.flight.copy(airline = value.ifEmpty { null })) }
                        }
                        KitField(L10n.text("agenda.flight.from"), flight.departureAirport.orEmpty()) { value ->
                            updateLeg(index) { it.copy(flight = it.flight.copy(departureAirport = value.ifEmpty { null })) }
                        }
                        KitField(L10n.text("agenda.flight.to"), flight.arrivalAirport.orEmpty()) { value ->
                            updateLeg(index) { it.copy(flight = it.flight.copy(arrivalAirport = value.ifEmpty { null })) }
                        }
                        // Kept as text only until save turns it into departureAt; there, blank
                        // text means no time rather than an error.
                        KitField(L10n.text("agenda.flight.departure"), leg.departureText) { value ->
                            updateLeg(index) { it.copy(departureText = value) }
                        }
                        // The picker opens on the leg's zone or, if it has none, the entry's. A
                        // pick writes an explicit zone to the leg, so later changes to the entry
                        // zone no longer apply to it.
                        AgendaEditorRow(Icons.Filled.Public, L10n.text("agenda.flight.departureZone"), zoneText(departureZone)) {
                            zoneTarget = departureZone to { zone: String ->
                                updateLeg(index) { it.copy(flight = it.flight.copy(departureTimeZone = zone)) }
                            }
                        }
                        AgendaEditorRow(Icons.Filled.Place, L10n.text("agenda.flight.departurePlace"), flight.departureLocation?.name.orEmpty()) {
                            placeTarget = { place: AgendaPlace ->
                                updateLeg(index) { it.copy(flight = it.flight.copy(departureLocation = place)) }
                            }
                        }
                        KitField(L10n.text("agenda.flight.arrival"), leg.arrivalText) { value ->
                            updateLeg(index) { it.copy(arrivalText = value) }
                        }
                        AgendaEditorRow(Icons.Filled.Public, L10n.text("agenda.flight.arrivalZone"), zoneText(arrivalZone)) {
                            zoneTarget = arrivalZone to { zone: String ->
                                updateLeg(index) { it.copy(flight = it.flight.copy(arrivalTimeZone = zone)) }
                            }
                        }
                        AgendaEditorRow(Icons.Filled.Place, L10n.text("agenda.flight.arrivalPlace"), flight.arrivalLocation?.name.orEmpty()) {
                            placeTarget = { place: AgendaPlace ->
                                updateLeg(index) { it.copy(flight = it.flight.copy(arrivalLocation = place)) }
                            }
                        }
                        AgendaEditorRow(Icons.Filled.Delete, L10n.text("agenda.flight.remove"), "") {
                            // Removing by index drops this leg only; the legs after it move up one
                            // place.
                            legs = legs.filterIndexed { i, _ -> i != index }
                        }
                    }
                }
                AgendaEditorRow(Icons.Filled.Add, L10n.text("agenda.flight.add"), "") {
                    // A new leg starts in the entry's zone at both ends.
                    legs = legs + AgendaFlightDraft(
                        flight = AgendaFlight(departureTimeZone = draft.timeZone, arrivalTimeZone = draft.timeZone),
                        departureText = "",
                        arrivalText = "",
                    )
                }
            }

            error?.let { Text(it, color = palette.warningText, fontSize = 12.sp) }
            // Each press rebuilds and revalidates the entry from the current fields, so save can
            // be tried as often as needed.
            Button(
                onClick = { save() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = palette.accentFill, contentColor = palette.onAccent),
                content = agendaSaveLabel,
            )
            Spacer(Modifier.height(28.dp))
        }
    }

    // Each picker is composed after the sheet while its state is set, and is removed when its
    // onClose clears that state.
    if (cityPickerOpen) {
        AgendaCityPicker(onSelect = { draft = draft.copy(city = it) }, onClose = { cityPickerOpen = false })
    }
    placeTarget?.let { target ->
        AgendaPlacePicker(onSelect = target, onClose = { placeTarget = null })
    }
    // The pair is split into the zone the picker starts on and the setter that receives the
    // choice.
    zoneTarget?.let { (current, target) ->
        AgendaTimeZonePicker(current = current, onSelect = target, onClose = { zoneTarget = null })
    }
}

/** A tappable row: icon, label and the current value at its end. */
@Composable
private fun AgendaEditorRow(icon: ImageVector, label: String, value: String, onClick: () -> Unit) {
    val palette = kitPalette()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, modifier = Modifier.size(16.dp), tint = palette.accentText)
        Spacer(Modifier.width(8.dp))
        // The label takes the remaining width, pushing the value to the end of the row.
        Text(label, color = palette.accentText, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, color = palette.ink, fontSize = 13.sp)
    }
}

/**
 * Returns empty text when the leg has no time. Otherwise the instant is written in the leg's zone,
 * or in fallback when zoneOrNull gives null: 09:30 UTC in a zone two hours ahead gives 2025-05-01
 * 11:30.
 */
private fun legText(value: Instant?, zone: String?, fallback: ZoneId): String =
    value?.let { agendaEditorTime.format(it.atZone(AgendaCore.zoneOrNull(zone) ?: fallback)) }.orEmpty()

/**
 * Builds the entry from the editor's fields. A time that cannot be read throws an error that names
 * the form these fields take, not the importer's; all-day days become the midnights that start the
 * first day and follow the last.
 */
private fun editedEntry(
    draft: AgendaEntry,
    startText: String,
    endText: String,
    legs: List<AgendaFlightDraft>,
): AgendaEntry {
    // This is the draft's zone, so a zone picked in the editor applies to the typed start and end
    // and to legs without their own zone.
    val zone = draft.timeZoneValue
    val startsAt: Instant
    val endsAt: Instant
    // All-day text is read as plain days. Start 2025-05-01 and end 2025-05-03 give startsAt at
    // midnight on 1 May and endsAt at midnight on 4 May in this zone, covering three days.
    if (draft.isAllDay) {
        startsAt = (LedgerDates.parse(startText.trim()) ?: throw timestampError("startsAt"))
            .atStartOfDay(zone).toInstant()
        endsAt = (LedgerDates.parse(endText.trim()) ?: throw timestampError("endsAt"))
            .plusDays(1).atStartOfDay(zone).toInstant()
    } else {
        // Start is read before end, so when both are unreadable the error names startsAt.
        startsAt = editedInstant(startText, zone) ?: throw timestampError("startsAt")
        endsAt = editedInstant(endText, zone) ?: throw timestampError("endsAt")
    }
    // Only flights carry legs; another kind drops the legs it may still hold in the editor.
    val flights = if (draft.kind != AgendaKind.flight) emptyList() else legs.mapIndexed { index, leg ->
        val flight = leg.flight
        // A blank time becomes null rather than an error, so legs can be saved without times. A
        // bad time names the leg by its position, as in flights[1].departureAt.
        leg.flight.copy(
            departureAt = leg.departureText.takeIf { it.isNotBlank() }?.let {
                editedInstant(it, AgendaCore.zoneOrNull(flight.departureTimeZone) ?: zone)
                    ?: throw timestampError("flights[$index].departureAt")
            },
            arrivalAt = leg.arrivalText.takeIf { it.isNotBlank() }?.let {
                editedInstant(it, AgendaCore.zoneOrNull(flight.arrivalTimeZone) ?: zone)
                    ?: throw timestampError("flights[$index].arrivalAt")
            },
        )
    }
    // copy keeps the draft's ID and every other field, and replaces only the times and legs.
    return draft.copy(startsAt = startsAt, endsAt = endsAt, flights = flights)
}

/**
 * Any text the pattern rejects gives null, including a day without a clock time. atZone moves a
 * time that falls in a daylight-saving gap forward by the gap's length, and takes the earlier
 * offset when a time occurs twice.
 */
private fun editedInstant(text: String, zone: ZoneId): Instant? =
    runCatching { LocalDateTime.parse(text.trim(), agendaEditorTime).atZone(zone).toInstant() }.getOrNull()

/**
 * The third argument is a path in "$." form, as in "$.startsAt" or "$.flights[0].arrivalAt", built
 * from the field names editedEntry passes.
 */
private fun timestampError(field: String) =
    AgendaError("agenda.error.editorTime", "Use a time such as 2025-05-01 18:00.", "$.$field")
