package com.gallanex.kit.ui.ledger

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.core.LedgerImporter
import com.gallanex.kit.data.kitApp
import com.gallanex.kit.i18n.L10n
import java.io.File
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
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun openManagement() = rule.onNodeWithContentDescription(L10n.text("ledger.management")).performClick()
    private fun template() = kitApp().assets.open("ledger-template.json").bufferedReader().use { it.readText() }

    /** Answers the picker the sheet just opened with [file]. */
    private fun answerPicker(action: String, file: File) {
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        rule.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        rule.waitForIdle()
    }

    @Test
    fun filterDeleteArchiveAndClearRecords() {
        rule.openLedger()
        openManagement()
        rule.tap(L10n.text("management.filters"))
        rule.tap(L10n.text("ledger.member"))
        rule.pick("Sora")
        rule.inSheet(L10n.format("management.resultCount", 1)).assertExists()
        rule.tap(L10n.text("management.selectFiltered"))
        rule.tap(L10n.text("management.deleteSelected"))
        rule.tap(L10n.text("management.deleteSelected"))
        assertEquals(listOf("demo-cheki", "demo-wide", "demo-rina", "demo-shared"), savedLedger().records.map { it.id })

        // Archiving a member keeps their records.
        rule.tap(L10n.text("management.catalog"))
        rule.tap("Rina")
        rule.tap(L10n.text("management.deleteSelected"))
        rule.tap(L10n.text("management.deleteSelected"))
        assertEquals(true, savedLedger().members.single { it.id == "rina" }.isArchived)
        assertTrue(savedLedger().records.any { it.memberID == "rina" })
        rule.tap(L10n.text("common.close"))

        rule.tap(L10n.text("management.clearAll"))
        rule.tap(L10n.text("management.clearAll"))
        assertTrue(savedLedger().records.isEmpty())
    }

    @Test
    fun importTemplateDemoAndBackup() {
        rule.openLedger(demo = false)
        // The untouched demo may be loaded again; the sheet closes when it is.
        openManagement()
        rule.tap(L10n.text("ledger.import"))
        rule.tap(L10n.text("settings.ledgerDemo"))
        openManagement()
        rule.tap(L10n.text("ledger.import"))
        rule.tap(L10n.text("ledger.copyTemplate"))
        rule.inSheet(L10n.text("import.copied")).assertExists()
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(template(), clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Pasted JSON is checked, previewed, then applied; a bad one names its fault.
        rule.type("JSON · UTF-8", template().replace("#F28AAF", "pink"))
        rule.tap(L10n.text("import.validate"))
        rule.inSheet("${L10n.text("ledger.error.color")}\n$.memberships[0].color").assertExists()
        rule.type("JSON · UTF-8", template())
        rule.tap(L10n.text("import.validate"))
        rule.inSheet(L10n.format("ledger.summary", 1, 1)).assertExists()
        rule.tap(L10n.text("ledger.apply"))
        assertTrue(savedLedger().records.any { it.id == "spring-live-mio-1" })

        // A picked file is merged too; then the ledger holds user data and refuses the demo.
        openManagement()
        rule.tap(L10n.text("ledger.import"))
        rule.tap(L10n.text("ledger.file"))
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, File(rule.activity.cacheDir, "more.json").apply { writeText(template().replace("spring-live-mio-1", "picked")) })
        rule.tap(L10n.text("ledger.apply"))
        assertTrue(savedLedger().records.any { it.id == "picked" })
        openManagement()
        rule.tap(L10n.text("ledger.import"))
        rule.tap(L10n.text("settings.ledgerDemo"))
        rule.inSheet(L10n.text("ledger.demoRequiresEmpty")).assertExists()

        // The backup goes to the file the document creator returns.
        rule.tap(L10n.text("management.backup"))
        rule.tap(L10n.text("ledger.backup"))
        val backup = File(rule.activity.cacheDir, "backup.json")
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, backup)
        rule.inSheet(L10n.text("diary.saved")).assertExists()
        assertEquals(savedLedger(), LedgerImporter.parse(backup.readText()))
    }
}
