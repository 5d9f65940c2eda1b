/*
 * Drives the diary editor sheet through MainActivity. An entry closed while blank is dropped. A
 * filled entry saves title, body, summary, tags, status and a linked ledger event, and is then
 * edited in place and deleted. Editor fields are reached by their index among text inputs inside
 * the dialog, so the test depends on their order on screen. saved() reads diary.json from disk on
 * each call, so the asserts check what was written, not what the UI shows.
 */
package com.gallanex.kit.ui.diary

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.KitApplication
import com.gallanex.kit.MainActivity
import com.gallanex.kit.core.DiaryImporter
import com.gallanex.kit.core.DiaryStatus
import com.gallanex.kit.core.LedgerEvent
import com.gallanex.kit.i18n.L10n
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Writes a diary entry in the editor, reopens and edits it, then deletes it. */
@RunWith(AndroidJUnit4::class)
class DiaryEntryJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Only nodes under a dialog match, so text on the screen behind the sheet is not picked.
     */
    private fun inSheet(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    /**
     * Indexes count text fields in the dialog in order: 0 title, 1 body, 2 summary, 3 tags, 5
     * event city.
     */
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[index]
    private fun saved() = DiaryImporter.parse(File(rule.activity.filesDir, "GallanexKit/diary.json").readBytes()).entries

    @Test
    fun writeReopenEditAndDeleteAnEntry() {
        val app = KitApplication.stores(rule.activity)
        // A ledger event for the editor's manual event picker to offer.
        app.ledgerStore.upsertEvent(LedgerEvent("ev", "Summer Fes", "2024-08-03", "Tokyo", "Dome"))
        rule.onNodeWithText(L10n.text("diary.title")).performClick()

        // An entry left empty is not saved.
        rule.onNodeWithText(L10n.text("diary.add")).performClick()
        rule.onNodeWithText(L10n.text("common.close")).performClick()
        rule.onNodeWithText(L10n.text("diary.empty.title")).assertExists()
        assertEquals(0, saved().size)

        rule.onNodeWithText(L10n.text("diary.add")).performClick()
        field(0).performTextInput("Night one")
        field(1).performTextInput("Great show")
        field(2).performTextInput("Loud and bright")
        // Tags split on both the ASCII and the full-width comma, and # is dropped. Live repeats
        // live apart from case, so the result is live and Tokyo.
        field(3).performTextInput("live, #Tokyo，Live")
        inSheet(L10n.text("diary.filter.ready")).performScrollTo().performClick()
        inSheet(L10n.text("diary.manualEvent")).performScrollTo().performClick()
        // Picking the event fills its name, date and venue; the date is then moved in the picker
        // from Aug 3 to Aug 4.
        rule.onNodeWithText("Summer Fes · Tokyo · Dome").performClick()
        inSheet("2024 Aug 3 Sat").performScrollTo().performClick()
        rule.onNode(hasText("August 4, 2024", substring = true) and hasClickAction()).performClick()
        rule.onNodeWithText(L10n.text("common.done")).performClick()
        // The edits save themselves after a short pause, before the sheet is closed.
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
        val entry = saved().single()
        assertEquals(listOf("Night one", "Great show", "Loud and bright"), listOf(entry.title, entry.body, entry.summary))
        assertEquals(listOf("live", "Tokyo"), entry.tags)
        assertEquals(DiaryStatus.ready, entry.status)
        // The picked date, 2024-08-04, replaces the event's own date in the saved link.
        assertEquals(listOf("ev", "Summer Fes", "2024-08-04", "Dome"), entry.event.run { listOf(ledgerEventID, name, date, venue) })
        rule.onNodeWithText(L10n.text("common.close")).performClick()
        rule.onNodeWithText("Summer Fes · 2024-08-04").assertExists()
        rule.onNodeWithText("#live #Tokyo").assertExists()

        // Reopened, the entry is edited in place; the typed city replaces the ledger's.
        rule.onNodeWithText("Night one").performClick()
        field(0).performTextReplacement("Night two")
        // Index 5 is the event city field; typing Yokohama there replaces the ledger's Tokyo.
        field(5).performScrollTo().performTextReplacement("Yokohama")
        rule.onNodeWithText(L10n.text("common.close")).performClick()
        rule.onNodeWithText("Night two").assertExists()
        assertEquals(listOf("Night two", "Yokohama"), saved().single().run { listOf(title, event.city) })

        rule.onNodeWithText("Night two").performClick()
        inSheet(L10n.text("diary.delete")).performScrollTo().performClick()
        // The sheet's delete label and the alert's confirm show the same text, so the match adds
        // the Button role to pick the confirm.
        rule.onNode(hasText(L10n.text("diary.delete")) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        rule.onNodeWithText(L10n.text("diary.empty.title")).assertExists()
        assertEquals(0, saved().size)
    }
}
