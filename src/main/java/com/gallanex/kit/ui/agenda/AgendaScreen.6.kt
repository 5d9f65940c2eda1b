package com.gallanex.kit.ui.agenda

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.AgendaCore
import com.gallanex.kit.core.AgendaKind
import com.gallanex.kit.core.AgendaTransfer
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.theme.kitPalette
import kotlin.math.floor

@Composable
private fun AgendaTransferCard(
    transfer: AgendaTransfer,
    mode: AgendaTravelMode,
    onOpen: () -> Unit,
) {
    val palette = kitPalette()
    val origin = transfer.origin
    val destination = transfer.destination
    // After a flight the departure time is shown in the flight's arrival zone.
    val departureZone = when (transfer.from.kind) {
        // Uses the first flight's arrival zone. It falls back to the origin item's zone when there
        // is no flight or zoneOrNull yields no zone.
        AgendaKind.flight -> AgendaCore.zoneOrNull(transfer.from.flights.firstOrNull()?.arrivalTimeZone)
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
        // Missing place names are dropped. One name shows without an arrow, and with neither the
        // line is empty.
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
        // The deadline is shown in the destination item's zone, so the two times may use different
        // zones.
        Text(
            "${L10n.text("agenda.travel.arrival")} · ${instantText(transfer.arrivalDeadline, transfer.to.timeZoneValue)}",
            color = palette.muted,
            fontSize = 11.sp,
        )
        if (transfer.hasTimeConflict) {
            Text(
                L10n.text("agenda.travel.overlap"),
                color = palette.warningText,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        } else {
            // Rounds down to whole minutes. For example, 150 seconds shows as 2 and 59 seconds as
            // 0. This line only shows when there is no time conflict.
            Text(
                L10n.format("agenda.travel.gapMinutes", floor(transfer.availableSeconds / 60.0).toInt()),
                color = palette.muted,
                fontSize = 11.sp,
            )
        }
        // The maps row is clickable only when both places are known. Otherwise a plain hint is
        // shown and onOpen can't be triggered.
        if (origin != null && destination != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onOpen)
                    .padding(vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the text beside it labels the row.
                Icon(Icons.Filled.Map, null, modifier = Modifier.size(15.dp), tint = palette.accentText)
                Spacer(Modifier.width(6.dp))
                Text(L10n.text("agenda.travel.openMaps"), color = palette.accentText, fontSize = 12.sp)
            }
        } else {
            Text(L10n.text("agenda.travel.missingPlace"), color = palette.muted, fontSize = 11.sp)
        }
    }
}
