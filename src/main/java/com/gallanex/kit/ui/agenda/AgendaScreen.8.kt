package com.gallanex.kit.ui.agenda

import android.widget.Toast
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
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallanex.kit.core.AgendaEntry
import com.gallanex.kit.core.AgendaKind
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.theme.KitDate
import com.gallanex.kit.ui.theme.KitPalette

// Detail sheet of an agenda entry: a scrollable column with the entry's title, times,
// city, venue, place, flights and notes, followed by the calendar, dismiss and remove buttons.
@Composable
private fun AgendaDetailSheet(
    entry: AgendaEntry,
    palette: KitPalette,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val removeRequested = remember { mutableStateOf(false) }
    val warning = remember { mutableStateOf<String?>(null) }

    KitSheet(onDismissRequest = onDismiss) {
        // The column scrolls, so long notes or many flights never push the buttons out of reach.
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
                Text(timeRangeText(entry), color = palette.ink, fontSize = 14.sp)
            }
            if (entry.isAllDay) {
                // Both ends are formatted in the entry's own time zone, so the shown days follow
                // that zone rather than the device's. The end day comes from endDisplayDay instead
                // of the raw end value.
                Text(
                    "${KitDate.string(entry.startsAt, "yyyy.MM.dd", entry.timeZoneValue)} – ${KitDate.string(endDisplayDay(entry), "yyyy.MM.dd", entry.timeZoneValue)}",
                    color = palette.muted,
                    fontSize = 13.sp
                )
            }
            Text(
                text = "${L10n.text("agenda.timeZone")} · ${entry.timeZone}",
                color = palette.muted,
                fontSize = 12.sp
            )

            // With a city, the venue appears inside the city section (never for flights), and the
            // venue-only section below is shown only when the entry has no city.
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
                    TextLink(
                        L10n.text("agenda.city.map"),
                        Icons.Filled.Map,
                        remember(context, city, entry) { { openCityFromSheet(context, city, entry) } }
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

            // Flight entries never show the place section, even when a location is set, just as
            // they hide the venue under the city.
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
                    // Flights are listed in the entry's own order, followed by a single hint line
                    // for the whole group.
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

            // The warning line takes space only while a message is set; null hides it.
            warning.value?.let { message ->
                Text(message, color = palette.warningText, fontSize = 12.sp)
            }
            Button(
                onClick = remember(context, entry) {
                    {
                        // addToCalendar reports failure by returning false; only then a short
                        // toast appears, and success gives no feedback here.
                        if (!addToCalendar(context, entry)) {
                            Toast.makeText(context, L10n.text("settings.saveError"), Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = palette.surface, contentColor = palette.ink)
            ) {
                Text(L10n.text("agenda.calendar.add"), fontWeight = FontWeight.SemiBold)
            }
            Text(
                text = L10n.text("agenda.calendar.copyHint"),
                color = palette.muted,
                fontSize = 11.sp
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Button(
                    onClick = onDismiss,
                    modifier = Modifier
                        .weight(1f)
                        .height(46.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = palette.surfaceMuted, contentColor = palette.ink)
                ) { Text(L10n.text("common.close")) }
                // Tapping remove only sets removeRequested to true; the sheet stays open and the
                // entry is not removed at this point.
                Button(
                    onClick = remember { { removeRequested.value = true } },
                    modifier = Modifier
                        .weight(1f)
                        .height(46.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = palette.surfaceMuted, contentColor = palette.warningText)
                ) { Text(L10n.text("agenda.remove")) }
            }
            // Trailing space keeps the last row of buttons clear of the bottom edge when scrolled
            // to the end.
            Spacer(modifier = Modifier.height(28.dp))
        }
    }
}
