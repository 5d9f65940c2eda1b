/*
 * Launches MainActivity under a Compose rule and checks, through the gallanex-kit shared
 * preferences, which tab index is stored. Recreating the activity must restore the stored tab, or
 * fall back to the Agenda when the index is out of range.
 */
package com.gallanex.kit.ui

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.MainActivity
import com.gallanex.kit.data.kitApp
import com.gallanex.kit.i18n.L10n
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The app opens on the Agenda tab; a chosen tab shows, is saved, and a restarted activity opens on it. */
@RunWith(AndroidJUnit4::class)
class RootTabsJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read fetches the preferences again after recreation.
     */
    private val preferences get() = kitApp().getSharedPreferences("gallanex-kit", Context.MODE_PRIVATE)

    @Test
    fun startsOnAgendaAndKeepsTheChosenTab() {
        rule.onNodeWithText(L10n.text("agenda.today")).assertExists()
        rule.onNodeWithText(L10n.text("settings.title")).performClick()
        rule.onNodeWithText(L10n.text("settings.about")).assertExists()
        // The Settings tab is stored as index 3.
        assertEquals(3, preferences.getInt("selectedModule", -1))

        rule.activityRule.scenario.recreate()
        rule.onNodeWithText(L10n.text("settings.about")).assertExists()
    }

    @Test
    fun anOutOfRangeStoredTabFallsBackToTheAgenda() {
        // commit writes synchronously, so the bad index is in place before the activity is
        // recreated.
        preferences.edit().putInt("selectedModule", 9).commit()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText(L10n.text("agenda.today")).assertExists()
        // The fallback also overwrites the stored 9 with 4, the Agenda's index.
        assertEquals(4, preferences.getInt("selectedModule", -1))
    }
}
