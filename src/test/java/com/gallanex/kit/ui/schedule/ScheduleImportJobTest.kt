/*
 * Covers both ways a timetable comes in through the import sheet. Pasted text is validated first:
 * a bad colour gives an error naming the JSON path, while a good file gives a summary and a
 * preview, and Apply writes it over the saved demo. The second test copies the template to the
 * clipboard and compares it with the asset. It then answers the file picker's request with a cache
 * file, and that file reaches the same summary and Apply.
 */
package com.gallanex.kit.ui.schedule

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.MainActivity
import com.gallanex.kit.i18n.L10n
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** Timetables come in pasted or from a picked file, bad JSON names its fault, and the template copies. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ScheduleImportJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun pastedJsonIsCheckedPreviewedAndApplied() {
        rule.openSchedule()
        rule.onNodeWithContentDescription(L10n.text("schedule.import")).performClick()
        // The sheet's only text field; onNode fails if more than one node matches.
        val field = rule.onNode(hasSetTextAction())
        // The template's first venue colour, changed to #FFF, must fail validation.
        field.performTextReplacement(templateJson().replace("#7AC9EC", "#FFF"))
        rule.onNodeWithText(L10n.text("import.validate")).performScrollTo().performClick()
        // The error shows the message, a line break, and then the JSON path of the bad value.
        rule.onNodeWithText("${L10n.text("import.error.color")}\n$.events[0].venues[0].color").assertExists()

        field.performTextReplacement(templateJson())
        rule.onNodeWithText(L10n.text("import.validate")).performScrollTo().performClick()
        // The summary formatted with 1 and 5 is what the unchanged template yields.
        rule.onNodeWithText(L10n.format("import.summary", 1, 5)).assertExists()
        rule.onNodeWithText("Osaka · Asia/Tokyo").assertExists()
        rule.onNodeWithText(L10n.text("import.apply")).performScrollTo().performClick()

        // The import replaces the demo, so the board shows the template's first day alone.
        rule.onNodeWithText("GARDEN STAGE").assertExists()
        // Apply replaced the saved demo rather than adding to it.
        assertTrue(savedSchedule().contains("summer-stage-2025"))
        assertFalse(savedSchedule().contains("demo-tokyo-idol-circuit"))
    }

    @Test
    fun templateCopiesAndPickedFileImports() {
        rule.openSchedule()
        rule.onNodeWithContentDescription(L10n.text("schedule.import")).performClick()
        rule.onNodeWithText(L10n.text("import.copyTemplate")).performClick()
        rule.onNodeWithText(L10n.text("import.copied")).assertExists()
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard holds the asset text unchanged.
        assertEquals(templateJson(), clipboard.primaryClip!!.getItemAt(0).text.toString())

        // The file the picker's result will point at.
        val file = File(rule.activity.cacheDir, "festival.json").apply { writeText(templateJson()) }
        rule.onNodeWithText(L10n.text("import.file")).performClick()
        val activity = shadowOf(rule.activity)
        // Robolectric records the picker launch instead of showing it, and the request carries the
        // intent that was sent.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The result goes back on the UI thread with the file's URI as its data, as a picker would
        // return it.
        rule.runOnUiThread {
            activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // The picked file gives the same summary as pasted text.
        rule.onNodeWithText(L10n.format("import.summary", 1, 5)).assertExists()
        rule.onNodeWithText(L10n.text("import.apply")).performScrollTo().performClick()
        assertTrue(savedSchedule().contains("summer-stage-2025"))
    }
}
