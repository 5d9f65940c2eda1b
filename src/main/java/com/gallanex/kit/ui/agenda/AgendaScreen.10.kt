package com.gallanex.kit.ui.agenda

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.AgendaFlight
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.theme.KitDate
import com.gallanex.kit.ui.theme.kitPalette

// Lays out one flight's airline, number, route, and departure and arrival details.
@Composable
private fun AgendaFlightDetail(flight: AgendaFlight) {
    val p = kitPalette()
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The airline line is skipped when it is null or empty.
        flight.airline?.takeIf { it.isNotEmpty() }?.let { Text(it, color = p.muted, fontSize = 11.sp) }
        // Only the icon and flight number row respond to taps.
        Row(
            modifier = Modifier.clickable { flightDetailClick(context, flight) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Flight, null, modifier = Modifier.size(15.dp), tint = p.accentText)
            Spacer(Modifier.width(6.dp))
            Text(flight.number, color = p.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        // Only present, non-empty airport codes are joined, so "HND" and "LAX" give "HND → LAX",
        // one missing side shows the other code alone without an arrow, and none leaves the route
        // empty.
        val route = listOfNotNull(flight.departureAirport, flight.arrivalAirport)
            .filter { it.isNotEmpty() }
            .joinToString(" → ")
        if (route.isNotEmpty()) Text(route, color = p.ink, fontSize = 13.sp)

        flight.departureAt?.let { dep ->
            val zone = zoneIdOf(flight.departureTimeZone ?: "UTC")
            Text(
                L10n.text("agenda.flight.departure") + " · " + KitDate.string(dep, "yyyy.MM.dd HH:mm", zone),
                color = p.ink,
                fontSize = 13.sp,
            )
            // The zone id sits under the time so readers know which clock it uses.
            Text(zone.id, color = p.muted, fontSize = 11.sp)
        }
        flight.departureLocation?.let { loc ->
            Text(loc.name, color = p.ink, fontSize = 12.sp)
            // The name is always shown, but an empty address is left out.
            if (loc.address.isNotEmpty()) Text(loc.address, color = p.muted, fontSize = 11.sp)
            TextLink(L10n.text("agenda.city.map"), Icons.Filled.Map) { openMap(context, loc) }
        }

        // Arrival uses its own zone, so departure and arrival can show different local clocks.
        flight.arrivalAt?.let { arr ->
            val zone = zoneIdOf(flight.arrivalTimeZone ?: "UTC")
            Text(
                L10n.text("agenda.flight.arrival") + " · " + KitDate.string(arr, "yyyy.MM.dd HH:mm", zone),
                color = p.ink,
                fontSize = 13.sp,
            )
            Text(zone.id, color = p.muted, fontSize = 11.sp)
        }
        flight.arrivalLocation?.let { loc ->
            Text(loc.name, color = p.ink, fontSize = 12.sp)
            if (loc.address.isNotEmpty()) Text(loc.address, color = p.muted, fontSize = 11.sp)
            TextLink(L10n.text("agenda.city.map"), Icons.Filled.Map) { openMap(context, loc) }
        }
    }
}
