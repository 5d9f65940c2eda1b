package com.gallanex.kit.ui.agenda

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.AgendaCore
import com.gallanex.kit.core.AgendaDocument
import com.gallanex.kit.core.LedgerDates
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.theme.KitDate
import com.gallanex.kit.ui.theme.kitPalette
import java.time.LocalDate
import java.time.YearMonth

@Composable
private fun AgendaMonthCalendar(
  month: YearMonth,
  selected: LocalDate,
  document: AgendaDocument,
  onMonthChange: (YearMonth) -> Unit,
  onSelect: (LocalDate) -> Unit,
) {
  val palette = kitPalette()
  val language = L10n.currentLocale()
  val calendarDays = remember(month, language) { monthDays(month, language) }
  // Only days that actually carry items get a dot.
  val markedDates = remember(document, month, language) {
    calendarDays
      .filter { AgendaCore.entries(LedgerDates.string(it), document).isNotEmpty() }
      .toSet()
  }

  // A month calendar: a header with chevrons to step between months, a row of weekday
  // labels, and the day grid. The selected day is accent-filled, today gets accent text,
  // days outside the month are dimmed, and days that carry entries show a small dot.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(palette.surface, RoundedCornerShape(20.dp))
      .padding(10.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // minusMonths rolls the year, so 2024-01 steps back to 2023-12.
      IconButton(onClick = { onMonthChange(month.minusMonths(1)) }) {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null, tint = palette.muted)
      }
      Text(
        KitDate.string(month.atDay(1), "yyyy MMM"),
        color = palette.ink,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = Modifier.weight(1f),
      )
      IconButton(onClick = { onMonthChange(month.plusMonths(1)) }) {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = palette.muted)
      }
    }

    // Weekday header.
    Row(Modifier.fillMaxWidth()) {
      // Labels share the weight-1f columns of the day grid, so they line up only if weekdayLabels
      // gives seven in the week order monthDays uses.
      weekdayLabels(language).forEach { label ->
        Text(
          label,
          color = palette.muted,
          fontSize = 10.sp,
          textAlign = TextAlign.Center,
          modifier = Modifier.weight(1f),
        )
      }
    }

    // Each row holds seven cells of equal weight. A leftover of fewer than seven would make a
    // shorter last row with wider cells.
    calendarDays.chunked(7).forEach { week ->
      Row(Modifier.fillMaxWidth()) {
        week.forEach { day ->
          val isSelected = day == selected
          // Read for every cell on each recomposition, so the today mark moves only when this
          // recomposes.
          val isToday = day == LocalDate.now()
          val inMonth = YearMonth.from(day) == month
          // Padding comes before background and clickable, so the circle and its touch target are
          // inset by 2dp inside the 40dp cell.
          val cellModifier = Modifier
            .weight(1f)
            .height(40.dp)
            .padding(2.dp)
            .background(
              if (isSelected) palette.accentFill else Color.Transparent,
              CircleShape,
            )
            .clickable { onSelect(day) }
          Box(
            modifier = cellModifier,
            contentAlignment = Alignment.Center,
          ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
              Text(
                day.dayOfMonth.toString(),
                color = when {
                  isSelected -> palette.onAccent
                  // Order decides precedence: selection beats everything, and an out-of-month day
                  // stays dimmed even when it is today, though it still gets bold weight below.
                  !inMonth -> palette.muted.copy(alpha = 0.45f)
                  isToday -> palette.accentText
                  else -> palette.ink
                },
                fontSize = 13.sp,
                fontWeight = if (isSelected || isToday) FontWeight.Bold else FontWeight.Normal,
              )
              if (day in markedDates) {
                Box(
                  modifier = Modifier
                    .size(4.dp)
                    .background(
                      if (isSelected) palette.onAccent else palette.accentText,
                      CircleShape,
                    )
                )
              }
            }
          }
        }
      }
    }
  }
}
