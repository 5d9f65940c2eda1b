package com.gallanex.kit.ui.agenda

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.AgendaDocument
import com.gallanex.kit.core.agendaTransfers
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.ChoiceChip
import com.gallanex.kit.ui.theme.kitPalette
import java.time.YearMonth

/**
 * YearMonth rolls the year over, so month 1 minus one gives month 12 of the year before.
 */
private fun navigateToPreviousMonth(month: YearMonth, onMonthChange: (YearMonth) -> Unit) {
    onMonthChange(month.minusMonths(1))
}

private fun navigateToNextMonth(month: YearMonth, onMonthChange: (YearMonth) -> Unit) {
    onMonthChange(month.plusMonths(1))
}

// 出门页：选一种交通方式，列出当天的换乘。
@Composable
fun AgendaTravelList(document: AgendaDocument, day: String) {
    val palette = kitPalette()
    val context = LocalContext.current
    // Rebuilt only when the day or the document changes, not on every recomposition.
    val transfers = remember(day, document) { agendaTransfers(day, document) }
    // With no transfers nothing is drawn, and the mode state below leaves composition, so the
    // choice starts over at transit when transfers come back.
    if (transfers.isEmpty()) return
    // Not keyed on day, so the chosen mode carries over when the day changes.
    val mode = remember { mutableStateOf(AgendaTravelMode.transit) }
    Column(modifier = Modifier.padding(top = 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.Directions,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = palette.accentText,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = L10n.text("agenda.travel.title"),
                color = palette.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            AgendaTravelMode.entries.forEach { option ->
                ChoiceChip(
                    title = L10n.text("agenda.travel.${option.raw}"),
                    selected = mode.value == option,
                    onClick = remember(option.ordinal) {
                        {
                            mode.value = option
                        }
                    },
                )
            }
        }
        // The click lambda reads mode.value when it runs, so it always opens with the mode
        // selected at that moment even though mode is not a key.
        transfers.forEach { transfer ->
            AgendaTransferCard(
                transfer = transfer,
                mode = mode.value,
                onClick = remember(context, transfer) {
                    { openTransfer(context, transfer, mode.value) }
                },
            )
        }
        Text(
            text = L10n.text("agenda.travel.allDayHint"),
            color = palette.muted,
            fontSize = 11.sp,
        )
    }
}
