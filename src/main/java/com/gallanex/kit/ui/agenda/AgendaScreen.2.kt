package com.gallanex.kit.ui.agenda

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.AgendaEntry
import com.gallanex.kit.core.AgendaKind
import com.gallanex.kit.ui.theme.kitPalette

// Lays out one agenda entry: its title, kind, time range, city, flight route or
// location, venue, flight numbers, time zone and a chevron.
@Composable
private fun AgendaCard(entry: AgendaEntry, onClick: () -> Unit) {
    val palette = kitPalette()

    // The click handler sits before the padding, so the whole padded card responds to taps.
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
        // The row is measured at its minimum intrinsic height, so fillMaxHeight stretches this bar
        // to the column's height instead of leaving its height unbounded.
        Box(
            modifier = Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(palette.accent, RoundedCornerShape(3.dp)),
        )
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
                // The icons carry no content description because the text beside them holds the
                // same information.
                Icon(
                    imageVector = Icons.Filled.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = palette.accentText,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = timeRangeText(entry),
                    color = palette.accentText,
                    fontSize = 13.sp,
                )
            }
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
                // Only the first flight forms the route. A location name wins over the airport
                // code, and empty parts are dropped, so a flight with just a departure shows that
                // one name without an arrow.
                val route = entry.flights.firstOrNull()?.let { f ->
                    listOfNotNull(
                        f.departureLocation?.name ?: f.departureAirport,
                        f.arrivalLocation?.name ?: f.arrivalAirport,
                    ).filter { it.isNotEmpty() }.joinToString(" → ")
                }?.takeIf { it.isNotEmpty() }
                // If both ends are empty, the route becomes null and no line is drawn.
                route?.let {
                    Text(it, color = palette.ink, fontSize = 13.sp)
                }
            } else {
                // A location takes precedence over the venue, and the venue is shown only when
                // there is no location.
                val location = entry.location
                if (location != null) {
                    Text(location.name, color = palette.ink, fontSize = 13.sp)
                    // The address line is left out when empty and is cut to two lines.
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
                    entry.venue.ifEmpty { null }?.let {
                        Text(it, color = palette.muted, fontSize = 12.sp)
                    }
                }
            }
            // Flight numbers from every flight are listed for any kind, not only flights, joined
            // as "A · B".
            if (entry.flights.isNotEmpty()) {
                Text(
                    text = entry.flights.map { it.number }.joinToString(" · "),
                    color = palette.muted,
                    fontSize = 12.sp,
                )
            }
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
