/*
 * Robolectric UI tests cover the agenda management sheet, opened from the agenda's toolbar or from
 * settings. Seeded plans are narrowed by kind and by search, deleted by selection, cleared all at
 * once, and exported to a backup and imported from it. Each result is checked against the store or
 * the agenda.json file. The backup paths answer the system document picker themselves, with a file
 * in the cache directory.
 */
package com.gallanex.kit.ui.agenda

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.MainActivity
import com.gallanex.kit.core.AgendaEntry
import com.gallanex.kit.core.AgendaFlight
import com.gallanex.kit.core.AgendaImporter
import com.gallanex.kit.core.AgendaKind
import com.gallanex.kit.data.kitApp
import com.gallanex.kit.data.kitFile
import com.gallanex.kit.i18n.L10n
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The management sheet filters, selects and deletes, clears all, and backs plans up and restores them. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h2400dp")
class AgendaManagementJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    // Away from today, so only the sheet lists these plans.
    private val day = LocalDate.now().plusDays(40)
    /**
     * Three plans of different kinds over two days. The kind filter and the search each narrow
     * them to one, and deletion leaves a known pair.
     */
    private val plans = listOf(
        AgendaEntry(title = "Arena night", startsAt = at(day, "18:00"), endsAt = at(day, "21:00")),
        AgendaEntry(title = "Flight home", kind = AgendaKind.flight, startsAt = at(day, "22:00"), endsAt = at(day, "23:00"), flights = listOf(AgendaFlight(number = "GX1"))),
        AgendaEntry(title = "Harbor Hotel", kind = AgendaKind.hotel, startsAt = at(day.plusDays(1), "15:00"), endsAt = at(day.plusDays(2), "10:00")),
    )

    /**
     * Asserts that the result-count line reads n.
     */
    private fun count(n: Int) = rule.onNodeWithText(L10n.format("management.resultCount", n)).assertExists()

    private fun openManagement() {
        rule.onNodeWithContentDescription(text("agenda.management")).performClick()
    }

    @Test
    fun filtersSelectsDeletesGoesToADayAndClearsAll() {
        seed(*plans.toTypedArray())
        rule.openAgenda()
        openManagement()
        count(3)
        rule.tap(text("agenda.kind"))
        rule.last(AgendaKind.hotel.displayName()).performClick()
        // Only Harbor Hotel is of kind hotel.
        count(1)
        rule.tap(text("agenda.kind"))
        rule.last(text("management.all")).performClick()
        rule.type(text("agenda.management.search"), "GX1")
        // GX1 appears only in the flight's leg number, not in any title, so search covers leg
        // fields.
        count(1)
        rule.type(text("agenda.management.search"), "")

        // The first checkbox belongs to Arena night, as the remaining titles confirm after the
        // delete.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))[0].performClick()
        rule.tap(text("management.deleteSelected"))
        // The confirmation summary counts the one selected plan.
        rule.onNodeWithText(L10n.format("agenda.management.deleteSummary", 1), substring = true).assertExists()
        rule.last(text("management.deleteSelected")).performClick()
        assertEquals(listOf("Flight home", "Harbor Hotel"), saved().map { it.title })

        // Tapping a plan closes the sheet on that plan's day.
        rule.tap("Harbor Hotel")
        rule.onNodeWithText(text("agenda.management")).assertDoesNotExist()
        rule.onNodeWithText("Harbor Hotel").assertExists()

        openManagement()
        rule.tap(text("agenda.management.clearAll"))
        rule.last(text("agenda.management.clearAll")).performClick()
        // Clearing is checked on disk: the file parses back with no entries.
        assertEquals(0, AgendaImporter.parse(kitFile("agenda.json").readBytes()).entries.size)
    }

    @Test
    fun exportsABackupImportsItAgainAndCopiesTheTemplate() {
        seed(*plans.toTypedArray())
        rule.openAgenda()
        openManagement()
        rule.tap(text("management.backup"))
        val activity = shadowOf(rule.activity)
        // Answers the latest picker request with OK and the file's URI, as if the user chose it,
        // then waits for the app to write or read the file.
        fun answer(file: File) {
            val request = activity.nextStartedActivityForResult
            activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            rule.waitForIdle()
        }

        val backup = File(rule.activity.cacheDir, "agenda-backup.json")
        rule.tap(text("agenda.backup.export"))
        answer(backup)
        // The export parses back equal to the seeded list, with the same ids and the same order.
        assertEquals(plans, AgendaImporter.parse(backup.readBytes()).entries)

        // Deleting through the store empties it, so the import has to restore all three plans.
        kitApp().agendaStore.deleteEntries(plans.map { it.id }.toSet())
        rule.tap(text("import.file"))
        answer(backup)
        rule.onNodeWithText(L10n.format("agenda.backup.summary", 3)).assertExists()
        // Only the clickable node with the apply label is tapped, not the other text showing the
        // same words.
        rule.onNode(hasText(text("agenda.backup.apply")) and hasClickAction()).performClick()
        assertEquals(plans, saved())

        rule.tap(text("agenda.backup.template"))
        rule.onNodeWithText(text("import.copied")).assertExists()
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied template is pasted into the text field and validated; it holds one plan.
        rule.onNode(hasSetTextAction()).performTextReplacement(clipboard.primaryClip!!.getItemAt(0).text.toString())
        rule.tap(text("import.validate"))
        rule.onNodeWithText(L10n.format("agenda.backup.summary", 1)).assertExists()
    }

    @Test
    fun settingsAgendaRowOpensTheManagement() {
        seed(*plans.toTypedArray())
        rule.openAgenda()
        rule.tap(text("settings.title"))
        rule.tap(text("agenda.management"))
        count(3)
        rule.type(text("agenda.management.search"), "Harbor")
        count(1)
        rule.tap(text("common.close"))
        // Closing dismisses the management sheet, so its count line is gone.
        rule.onNodeWithText(L10n.format("management.resultCount", 1)).assertDoesNotExist()
    }
}
