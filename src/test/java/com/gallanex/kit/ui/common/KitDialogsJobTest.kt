/*
 * KitSheet, KitAlert and KitDatePickerDialog are hosted directly in a ComponentActivity, each
 * shown only while its state flag is true, and driven by taps. The callbacks write back into the
 * flags and variables declared in the test. Closing is checked by a dialog's text disappearing,
 * and the action by the delete counter or the picked date changing. L10n is attached first because
 * every label comes from it.
 */
package com.gallanex.kit.ui.common

import androidx.activity.ComponentActivity
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.theme.GallanexKitTheme
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * A sheet with a delete alert and a date picker beside it, hosted as a screen hosts them: the
 * alert's confirm runs the action, cancel and close dismiss, and the picked day comes back.
 */
@RunWith(AndroidJUnit4::class)
class KitDialogsJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun sheetAlertAndDatePickerDoTheirJob() {
        L10n.attach(rule.activity)
        // Compose state, so a callback that flips a flag shows or removes its dialog on the next
        // frame.
        var sheetOpen by mutableStateOf(true)
        var alertOpen by mutableStateOf(false)
        var pickerOpen by mutableStateOf(false)
        // Counts confirmed deletes; only the asserts read it.
        var deletes = 0
        var picked = LocalDate.of(2024, 3, 10)
        rule.setContent {
            GallanexKitTheme {
                if (sheetOpen) {
                    KitSheet(title = L10n.text("diary.edit"), onClose = { sheetOpen = false }) {
                        Button(onClick = { alertOpen = true }) { Text(L10n.text("diary.delete")) }
                        Button(onClick = { pickerOpen = true }) { Text(picked.toString()) }
                    }
                }
                if (alertOpen) {
                    KitAlert(
                        title = L10n.text("diary.deleteTitle"),
                        message = L10n.text("diary.deleteMessage"),
                        confirmLabel = L10n.text("agenda.delete"),
                        onConfirm = {
                            deletes++
                            alertOpen = false
                        },
                        onDismiss = { alertOpen = false },
                        destructive = true,
                    )
                }
                if (pickerOpen) {
                    // The second argument receives the chosen date; the trailing lambda is the
                    // dismiss callback and only clears the flag.
                    KitDatePickerDialog(picked, { picked = it }) { pickerOpen = false }
                }
            }
        }

        // Cancel closes the alert without running the action; confirm runs it once.
        rule.onNodeWithText(L10n.text("diary.delete")).performClick()
        // Cancel belongs to KitAlert and must close it without calling onConfirm.
        rule.onNodeWithText(L10n.text("common.cancel")).performClick()
        rule.onNodeWithText(L10n.text("diary.deleteMessage")).assertDoesNotExist()
        assertEquals(0, deletes)
        rule.onNodeWithText(L10n.text("diary.delete")).performClick()
        // The confirm button carries the confirmLabel passed above.
        rule.onNodeWithText(L10n.text("agenda.delete")).performClick()
        rule.onNodeWithText(L10n.text("diary.deleteMessage")).assertDoesNotExist()
        assertEquals(1, deletes)

        // The picker opens on the given month; a tapped day comes back on Done and the picker closes.
        rule.onNodeWithText("2024-03-10").performClick()
        // The day is found as a clickable node whose text contains the long-form date.
        rule.onNode(hasText("March 15, 2024", substring = true) and hasClickAction()).performClick()
        rule.onNodeWithText(L10n.text("common.done")).performClick()
        // Done hands back the tapped day and closes the picker, so its button is gone.
        rule.onNodeWithText(L10n.text("common.done")).assertDoesNotExist()
        assertEquals(LocalDate.of(2024, 3, 15), picked)
        rule.onNodeWithText("2024-03-15").assertExists()

        // The sheet's close runs onClose, which clears sheetOpen and removes the sheet.
        rule.onNodeWithText(L10n.text("common.close")).performClick()
        rule.onNodeWithText(L10n.text("diary.edit")).assertDoesNotExist()
    }
}
