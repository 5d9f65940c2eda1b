package com.gallanex.kit.ui.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.LedgerEvent
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.ui.common.kitStandardContains
import com.gallanex.kit.ui.theme.kitPalette

// Lists the ledger events that match the search text, one tappable row per event, and a button
// that opens a new event sheet.
@Composable
private fun EventCatalog(store: LedgerStore, search: String, onSheet: (CatalogSheet) -> Unit) {
    val palette = kitPalette()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // This checks the whole event list, not the filtered one, so a search with no matches
        // shows no empty state, only the add button.
        if (store.document.events.isEmpty()) EmptyCatalogState("ledger.catalog.emptyEvents", Icons.Default.ConfirmationNumber)
        // Name, city and venue are searched as one space-joined string, with a missing city or
        // venue counted as empty; the date is never searched.
        store.document.events.filter { listOf(it.name, it.city.orEmpty(), it.venue.orEmpty()).joinToString(" ").kitStandardContains(search) }.forEach { event ->
            Row(
                modifier = Modifier.fillMaxWidth().background(palette.surface, RoundedCornerShape(16.dp)).clickable { onSheet(CatalogSheet.Event(event.id)) }.padding(18.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.ConfirmationNumber, null, Modifier.size(18.dp), tint = palette.accentText)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(event.name, color = palette.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // Missing fields are dropped rather than left blank, so an event with only a
                    // date and venue reads "date · venue".
                    val details = listOfNotNull(event.date, event.city, event.venue).joinToString(" · ")
                    // The line is left out when date, city and venue are all null.
                    if (details.isNotEmpty()) Text(details, color = palette.muted, fontSize = 12.sp)
                }
                Icon(Icons.Default.Edit, null, Modifier.size(15.dp), tint = palette.muted)
            }
        }
        // A null id asks the sheet for a new event, where tapping a row passes that event's id to
        // edit it.
        Button(onClick = { onSheet(CatalogSheet.Event(null)) }, modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = palette.accentFill, contentColor = palette.onAccent)) {
            Icon(Icons.Default.Add, null, Modifier.size(16.dp))
            Spacer(Modifier.size(8.dp))
            Text("ledger.catalog.addEvent".localizedUiString())
        }
    }
}
