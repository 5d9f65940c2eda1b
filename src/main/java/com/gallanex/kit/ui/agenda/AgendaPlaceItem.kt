/*
 * Renders one place row of a lazy list. invoke looks up the place at index i, remembers a click
 * handler built from the select and close callbacks, and draws the name above an optional address
 * in palette colors.
 */
package com.gallanex.kit.ui.agenda

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallanex.kit.core.AgendaPlace
import com.gallanex.kit.ui.theme.KitPalette

// Row of the place list: shows name and address, and selecting it closes the picker.
class AgendaPlaceItem(
    private val items: List<AgendaPlace>,
    private val onSelect: (AgendaPlace) -> Unit,
    private val onClose: () -> Unit,
    private val palette: KitPalette,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // i must be a valid index into items, or the list access throws IndexOutOfBoundsException.
        val place = items[i]
        // The click handler is rebuilt only when onSelect, place or onClose changes, so
        // recompositions with the same values reuse one instance.
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onSelect, place, onClose) { AgendaPlaceClick(onSelect, place, onClose) })
                .padding(vertical = 12.dp),
            Arrangement.spacedBy(4.dp),
            Alignment.Start,
        ) {
            Text(
                text = place.name,
                color = palette.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Places with an empty address show only the name, and because spacedBy only adds gaps
            // between children, no 4 dp gap is left.
            if (place.address.isNotEmpty()) {
                Text(
                    text = place.address,
                    color = palette.muted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
