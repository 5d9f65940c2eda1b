/*
 * Drives the Settings screen of MainActivity, finding nodes by the localized text from L10n. It
 * picks a language and checks the locale of the recreated activity, then restores the system
 * choice. It opens and closes each data row's management sheet, and shows then dismisses a storage
 * error set directly on a store.
 */
package com.gallanex.kit.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.MainActivity
import com.gallanex.kit.data.kitApp
import com.gallanex.kit.i18n.AppLanguage
import com.gallanex.kit.i18n.L10n
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Settings: the language list recreates the activity in the chosen locale; each data row opens its sheet. */
@RunWith(AndroidJUnit4::class)
class SettingsJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * hasClickAction picks the clickable entry among nodes that share the Settings label.
     */
    private fun openSettings() = rule.onNode(hasText(L10n.text("settings.title")) and hasClickAction()).performClick()

    private fun chooseLanguage(language: AppLanguage) {
        openSettings()
        rule.onNode(hasText(L10n.text("settings.language")) and hasClickAction()).performClick()
        // Scrolling first reaches languages below the visible part of the list.
        rule.onNodeWithText(language.nativeName).performScrollTo().performClick()
        // Waits for the recreation to settle before locales or strings are read.
        rule.waitForIdle()
    }

    @Test
    fun choosingALanguageRecreatesTheActivityInItsLocale() {
        // The original locale is kept so that choosing system can be checked against it.
        val before = rule.activity.resources.configuration.locales[0]
        chooseLanguage(AppLanguage.ja)
        assertEquals(AppLanguage.ja, L10n.selected(kitApp()))
        assertEquals(Locale.JAPAN, rule.activity.resources.configuration.locales[0])
        assertEquals(Locale.JAPAN, L10n.currentLocale())
        // The tab bar and the Settings screen now show the Japanese strings.
        listOf("設定", "言語", "タイムテーブル").forEach { rule.onAllNodesWithText(it).onFirst().assertExists() }

        chooseLanguage(AppLanguage.system)
        // Choosing system must bring back the locale the activity started with.
        assertEquals(before, rule.activity.resources.configuration.locales[0])
    }

    @Test
    fun eachDataRowOpensItsManagementSheet() {
        openSettings()
        listOf(
            "agenda.management" to "agenda.management",
            "settings.scheduleImport" to "import.title",
            "settings.ledgerBackup" to "ledger.management",
            "settings.diaryBackup" to "diary.management",
        ).forEach { (row, title) ->
            rule.onAllNodesWithText(L10n.text(row))[0].performScrollTo().performClick()
            // The title itself is the assert's message, so a failure names the sheet that did not
            // open.
            rule.onAllNodesWithText(L10n.text(title)).fetchSemanticsNodes().isNotEmpty().let { assert(it) { title } }
            // The last matching Close is clicked, and the loop relies on it closing the sheet just
            // opened.
            rule.onAllNodesWithText(L10n.text("common.close")).onLast().performClick()
        }
    }

    @Test
    fun aStorageErrorShowsUntilDismissed() {
        // Setting the error directly must be enough for the screen to show it, without reloading
        // any store.
        kitApp().scheduleStore.storageError = "schedule.json is unreadable"
        rule.onNodeWithText("schedule.json is unreadable").assertExists()
        rule.onNodeWithText(L10n.text("common.close")).performClick()
        // Dismissing the message resets the store's storageError to null.
        assertEquals(null, kitApp().scheduleStore.storageError)

        kitApp().agendaStore.storageError = "agenda.json is unreadable"
        rule.onNodeWithText("agenda.json is unreadable").assertExists()
        rule.onNodeWithText(L10n.text("common.close")).performClick()
        assertEquals(null, kitApp().agendaStore.storageError)
    }
}
