/*
 * Imports the template, opens the first ARTIST A session and checks that its sheet shows the date,
 * time range, stage, event name and the text Opening act. The favourite button then adds its id to
 * schedule.json and removes it again. A long press on ARTIST B adds that session without opening
 * the sheet.
 */
package com.gallanex.kit.ui.schedule

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.MainActivity
import com.gallanex.kit.core.ScheduleFavorites
import com.gallanex.kit.i18n.L10n
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A tapped session shows its details; its favourite button, or a long press, saves the favourite. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SessionDetailJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun sessionDetailsShowAndFavouriteToggles() {
        rule.openSchedule()
        rule.importJson(templateJson())
        // ARTIST A shows on more than one node, and the first one is tapped.
        rule.onAllNodesWithText("ARTIST A")[0].performClick()

        // Matches only nodes inside the sheet, so the board behind it cannot pass the checks.
        val inSheet = hasAnyAncestor(isDialog())
        listOf("ARTIST A", "2025.08.02 Sat", "11:00 — 11:30", "MAIN STAGE", "SUMMER STAGE FESTIVAL", "Opening act")
            .forEach { rule.onNode(hasText(it) and inSheet).assertExists() }
        // Favourite ids join the event id and the session id; the tapped block is expected to be
        // day1-main-1.
        val id = ScheduleFavorites.id("summer-stage-2025", "day1-main-1")
        assertFalse(savedSchedule().contains(id))
        // Each tap is written to schedule.json at once, so the file shows the toggle both ways.
        rule.onNodeWithText(L10n.text("schedule.favorite")).performClick()
        assertTrue(savedSchedule().contains(id))
        rule.onNodeWithText(L10n.text("schedule.unfavorite")).performClick()
        assertFalse(savedSchedule().contains(id))
        rule.onNodeWithText(L10n.text("common.close")).performClick()

        // A long press on the board adds the session without opening it.
        rule.onNodeWithText("ARTIST B").performTouchInput { longClick() }
        rule.onNodeWithText(L10n.text("schedule.favoriteAdded")).assertExists()
        assertTrue(savedSchedule().contains(ScheduleFavorites.id("summer-stage-2025", "day1-main-2")))
    }
}
