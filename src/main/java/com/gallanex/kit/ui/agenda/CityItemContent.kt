/*
 * Draws one city row of a lazy list, taken from items by index. The row shows the name in semibold
 * ink, then a smaller muted line that joins country and coordinates. Tapping the row runs an
 * AgendaCityClick, which selects the city and then closes.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.AgendaCity
import com.gallanex.kit.ui.theme.KitPalette

class CityItemContent(
    private val items: List<AgendaCity>,
    private val onSelect: (AgendaCity) -> Unit,
    private val onClose: () -> Unit,
    private val palette: KitPalette,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the list access throws.
        val city = items[index]
        // The click handler is remembered per onSelect, city and onClose, so it is rebuilt only
        // when one of these changes.
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onSelect, city, onClose) { AgendaCityClick(onSelect, city, onClose) })
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                city.name,
                color = palette.ink,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
            )
            // Coordinates are shown only when both latitude and longitude are known
            val coordinateText =
                if (city.latitude == null || city.longitude == null) {
                    null
                } else {
                    // Each value is rounded to five decimals in the default locale, so 48.858370
                    // and 2.294481 give "48.85837, 2.29448".
                    String.format(
                        "%.5f, %.5f",
                        city.latitude,
                        city.longitude,
                    )
                }
            // Null parts are dropped before joining, so a part that stands alone appears without
            // the separator.
            val supporting =
                listOfNotNull(city.country, coordinateText).joinToString(" · ")
            // With neither part present, the second line is left out.
            if (supporting.isNotEmpty()) {
                Text(supporting, color = palette.muted, fontSize = 12.sp)
            }
        }
    }
}
