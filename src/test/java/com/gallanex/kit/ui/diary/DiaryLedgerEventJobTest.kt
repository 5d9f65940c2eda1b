/*
 * Drives the diary editor through the real activity to create a ledger event by name, then checks
 * the result in three places: the in-memory ledger store, the ledger and diary JSON files under
 * the app's files directory, and the diary list row. The store lookup supplies the event id that
 * the saved diary entry must carry, so it has to come before the diary file comparison.
 */
package com.gallanex.kit.ui.diary

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.KitApplication
import com.gallanex.kit.MainActivity
import com.gallanex.kit.core.DiaryImporter
import com.gallanex.kit.i18n.L10n
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Adds a ledger event from the diary editor; the new event is linked to the entry. */
@RunWith(AndroidJUnit4::class)
class DiaryLedgerEventJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun addALedgerEventFromTheEditorAndLinkIt() {
        // Holds the application's stores so the new event can be read straight from the ledger
        // store after the UI steps, without going through the screen.
        val app = KitApplication.stores(rule.activity)
        rule.onNodeWithText(L10n.text("diary.title")).performClick()

        rule.onNodeWithText(L10n.text("diary.add")).performClick()
        rule.onNodeWithText(L10n.text("ledger.addEvent")).performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasText(L10n.text("ledger.event.name"))).performTextInput("Winter Live")
        rule.onNodeWithText(L10n.text("ledger.save")).performScrollTo().performClick()
        // Closing the editor is what saves the entry, so the diary file checks below only pass
        // once this tap has happened.
        rule.onNodeWithText(L10n.text("common.close")).performClick()

        // single fails if no event or more than one event has this name, so a duplicate save also
        // fails the test.
        val event = app.ledgerStore.document.events.single { it.name == "Winter Live" }
        assertTrue(File(rule.activity.filesDir, "GallanexKit/ledger.json").readText().contains("Winter Live"))
        // single also asserts that exactly one diary entry exists, so the editor must not have
        // written any stray entries.
        val entry = DiaryImporter.parse(File(rule.activity.filesDir, "GallanexKit/diary.json").readBytes()).entries.single()
        assertEquals(listOf(event.id, "Winter Live"), listOf(entry.event.ledgerEventID, entry.event.name))
        // The row label is the event name, a middle dot, then today's date in ISO yyyy-MM-dd form
        // as LocalDate.toString gives it.
        rule.onNodeWithText("Winter Live · ${LocalDate.now()}").assertExists()
    }
}
