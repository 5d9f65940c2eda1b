package com.gallanex.kit.ui.common

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.theme.kitPalette
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * A confirmation alert. Confirm runs only [onConfirm]: the callers close the alert themselves
 * there. A [destructive] action shows its label in the warning colour.
 */
@Composable
fun KitAlert(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean = false,
) {
    val palette = kitPalette()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(
                    confirmLabel,
                    color = if (destructive) palette.warningText else palette.accentText,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(L10n.text("common.cancel"), color = palette.ink)
            }
        },
        title = { Text(title) },
        text = { Text(message) },
        containerColor = palette.surface,
        titleContentColor = palette.ink,
        textContentColor = palette.muted,
    )
}

/** An alert that only reports [message]; its one button dismisses it. */
@Composable
fun KitMessageAlert(
    title: String,
    message: String,
    onDismiss: () -> Unit,
) {
    val palette = kitPalette()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(L10n.text("common.close"), color = palette.accentText)
            }
        },
        title = { Text(title) },
        text = { Text(message) },
        containerColor = palette.surface,
        titleContentColor = palette.ink,
        textContentColor = palette.muted,
    )
}

/**
 * A calendar date picker. Confirm hands the picked day to [onDateSelected] and then closes through
 * [onDismiss]; the callers only clear their open flag there.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KitDatePickerDialog(
    date: LocalDate,
    onDateSelected: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = kitPalette()
    // The picker counts days in UTC milliseconds, so the day is converted at UTC both ways and no
    // time zone can shift it.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
    )
    val colors = DatePickerDefaults.colors(
        containerColor = palette.surface,
        selectedDayContainerColor = palette.accentFill,
        selectedDayContentColor = palette.onAccent,
        todayDateBorderColor = palette.accent,
        todayContentColor = palette.accentText,
    )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    state.selectedDateMillis?.let {
                        onDateSelected(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate())
                    }
                    onDismiss()
                },
            ) {
                Text(L10n.text("common.done"), color = palette.accentText)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(L10n.text("common.cancel"), color = palette.ink)
            }
        },
        colors = colors,
    ) {
        DatePicker(state = state, colors = colors)
    }
}
