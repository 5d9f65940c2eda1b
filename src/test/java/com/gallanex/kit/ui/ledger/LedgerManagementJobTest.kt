/*
 * Covers the ledger management sheet in two independent tests. One filters, deletes and clears
 * records and archives a member; the other loads the demo, copies and pastes the bundled template,
 * imports a picked file and writes a backup. Pickers are answered through Robolectric's shadow
 * activity, and the backup goes to a content Uri whose output stream is registered on the shadow
 * content resolver and backed by a cache file. Results are checked in the saved ledger, and
 * destructive buttons are tapped twice, once to ask and once to confirm.
 */
package com.gallanex.kit.ui.ledger

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.MainActivity
import com.gallanex.kit.core.LedgerImporter
import com.gallanex.kit.data.kitApp
import com.gallanex.kit.i18n.L10n
import java.io.File
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The management sheet filters and deletes records, archives members, imports and backs up. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class LedgerManagementJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Opens the sheet by its icon's content description on the ledger screen.
     */
    private fun openManagement() = rule.onNodeWithContentDescription(L10n.text("ledger.management")).performClick()

    /** Settings' ledger row opens the same sheet. */
    private fun openFromSettings() {
        // hasClickAction narrows the match to the clickable Settings node, so onNode finds exactly
        // one.
        rule.onNode(hasText(L10n.text("settings.title")) and hasClickAction()).performClick()
        rule.onNodeWithText(L10n.text("settings.ledgerBackup")).performScrollTo().performClick()
    }
    /**
     * Replaces the whole text of the dialog's only text field, so each paste starts from empty.
     */
    private fun paste(json: String) = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(json)
    /**
     * Reads the bundled ledger-template.json asset; the clipboard check and both pastes compare
     * against this exact text.
     */
    private fun template() = kitApp().assets.open("ledger-template.json").bufferedReader().use { it.readText() }

    /** Answers the picker the sheet just opened with [uri]. */
    private fun answerPicker(action: String, uri: Uri) {
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        // Asserting the action shows which kind of picker the sheet opened, opening a document or
        // creating one.
        assertEquals(action, request.intent.action)
        // receiveResult runs on the UI thread, and waitForIdle lets the sheet finish handling the
        // Uri before the test continues.
        rule.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        rule.waitForIdle()
    }

    @Test
    fun filterDeleteArchiveAndClearRecords() {
        rule.openLedger()
        openManagement()
        rule.tap(L10n.text("management.filters"))
        rule.tap(L10n.text("ledger.member"))
        // Sora has one demo record, so the filter shows a single result.
        rule.pick("Sora")
        rule.inSheet(L10n.format("management.resultCount", 1)).assertExists()
        rule.tap(L10n.text("management.selectFiltered"))
        rule.tap(L10n.text("management.deleteSelected"))
        rule.tap(L10n.text("management.deleteSelected"))
        // The four other demo records remain in order, and only Sora's is gone.
        assertEquals(listOf("demo-cheki", "demo-wide", "demo-rina", "demo-shared"), savedLedger().records.map { it.id })

        // Archiving a member keeps their records.
        rule.tap(L10n.text("management.catalog"))
        // On the catalog tab the same delete label acts on the selected member; the asserts below
        // find Rina with isArchived set.
        rule.tap("Rina")
        rule.tap(L10n.text("management.deleteSelected"))
        rule.tap(L10n.text("management.deleteSelected"))
        assertEquals(true, savedLedger().members.single { it.id == "rina" }.isArchived)
        assertTrue(savedLedger().records.any { it.memberID == "rina" })
        rule.tap(L10n.text("common.close"))

        // Clear all removes every record, including Rina's kept ones.
        rule.tap(L10n.text("management.clearAll"))
        rule.tap(L10n.text("management.clearAll"))
        assertTrue(savedLedger().records.isEmpty())
    }

    @Test
    fun importTemplateDemoAndBackup() {
        // The untouched demo may be loaded again; the sheet closes when it is.
        openFromSettings()
        rule.tap(L10n.text("ledger.import"))
        rule.tap(L10n.text("settings.ledgerDemo"))
        openFromSettings()
        rule.tap(L10n.text("ledger.import"))
        rule.tap(L10n.text("ledger.copyTemplate"))
        rule.inSheet(L10n.text("import.copied")).assertExists()
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(template(), clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Pasted JSON is checked, previewed, then applied; a bad one names its fault.
        paste(template().replace("#F28AAF", "pink"))
        // "pink" is not a hex colour, so validation fails; the message is followed on a second
        // line by the JSON path of the bad field, $.memberships[0].color.
        rule.tap(L10n.text("import.validate"))
        rule.inSheet("${L10n.text("ledger.error.color")}\n$.memberships[0].color").assertExists()
        paste(template())
        rule.tap(L10n.text("import.validate"))
        // The valid template shows a preview summary formatted with 1 and 1, and nothing is
        // written until apply.
        rule.inSheet(L10n.format("ledger.summary", 1, 1)).assertExists()
        rule.tap(L10n.text("ledger.apply"))
        // spring-live-mio-1 is a record id in the template, so finding it shows that apply merged
        // the template.
        assertTrue(savedLedger().records.any { it.id == "spring-live-mio-1" })

        // A picked file is merged too; then the ledger holds user data and refuses the demo.
        openFromSettings()
        rule.tap(L10n.text("ledger.import"))
        rule.tap(L10n.text("ledger.file"))
        // Renaming the template's record id to "picked" keeps this file's record apart from the
        // one merged from the paste.
        val picked = File(rule.activity.cacheDir, "more.json").apply { writeText(template().replace("spring-live-mio-1", "picked")) }
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(picked))
        rule.tap(L10n.text("ledger.apply"))
        assertTrue(savedLedger().records.any { it.id == "picked" })
        openFromSettings()
        rule.tap(L10n.text("ledger.import"))
        rule.tap(L10n.text("settings.ledgerDemo"))
        rule.inSheet(L10n.text("ledger.demoRequiresEmpty")).assertExists()

        // The backup goes to the document the creator returns.
        rule.tap(L10n.text("management.backup"))
        rule.tap(L10n.text("ledger.backup"))
        val backup = File(rule.activity.cacheDir, "backup.json")
        val document = Uri.parse("content://documents/backup.json")
        // Writes to the content Uri go through the registered stream into backup.json, so the test
        // can read what the app wrote.
        shadowOf(rule.activity.contentResolver).registerOutputStream(document, FileOutputStream(backup))
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, document)
        rule.inSheet(L10n.text("diary.saved")).assertExists()
        // The backup parses back equal to the saved ledger, so nothing is lost in the round trip.
        assertEquals(savedLedger(), LedgerImporter.parse(backup.readText()))
    }
}
