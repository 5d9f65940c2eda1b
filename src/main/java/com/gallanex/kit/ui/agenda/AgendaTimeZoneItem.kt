/*
 * Renders one time zone row of a lazy list. invoke takes the zone at index i, remembers a click
 * handler built from the select and close callbacks, and lays out the zone label with a check icon
 * pushed to the far end.
 */
package com.gallanex.kit.ui.agenda

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallanex.kit.ui.theme.KitPalette

// Row of the time zone list; the current zone is marked with a check icon.
class AgendaTimeZoneItem(
    private val items: List<String>,
    private val onSelect: (String) -> Unit,
    private val onClose: () -> Unit,
    private val palette: KitPalette,
    private val current: String,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // i must be a valid index into items, or the access throws IndexOutOfBoundsException.
        val zone = items[i]
        // The handler instance is kept across recompositions until onSelect, zone or onClose
        // changes.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onSelect, zone, onClose) { AgendaTimeZoneSelect(onSelect, zone, onClose) })
                .padding(vertical = 13.dp),
            Arrangement.Start,
            Alignment.CenterVertically,
        ) {
            Text(
                text = zoneText(zone),
                color = palette.ink,
                fontSize = 14.sp,
            )
            // The weighted spacer takes all leftover width, so the check icon sits at the right
            // edge whatever the label length.
            Spacer(Modifier.weight(1f))
            // Plain string equality, so only the row whose zone equals current gets the icon.
            if (zone == current) {
                // The icon has a null content description, so accessibility services skip it.
                Icon(Icons.Filled.Check, null, Modifier.size(17.dp), palette.accentText)
            }
        }
    }
}
