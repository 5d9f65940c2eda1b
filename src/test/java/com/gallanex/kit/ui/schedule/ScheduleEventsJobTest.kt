/*
 * Deletes both demo events from the event list by long press and confirmation. After each deletion
 * it checks that the event's name is gone, and after the first that schedule.json no longer holds
 * its id. It then loads the demo again from the empty board's import sheet.
 */
package com.gallanex.kit.ui.schedule

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.MainActivity
import com.gallanex.kit.i18n.L10n
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Events go by long press and confirmation; the empty timetable's Import loads the demo back. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ScheduleEventsJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Needs the event list open and [name] shown exactly once; the confirmation message must name
     * the event before Delete is tapped.
     */
    private fun deleteEvent(name: String) {
        rule.onNodeWithText(name).performTouchInput { longClick() }
        rule.onNodeWithText(L10n.format("schedule.deleteEventMessage", name)).assertExists()
        rule.onNodeWithText(L10n.text("schedule.deleteEvent")).performClick()
        rule.onNodeWithText(name).assertDoesNotExist()
    }

    @Test
    fun eventsDeleteByLongPressAndDemoLoadsAgain() {
        rule.openSchedule()
        rule.onNodeWithText(L10n.text("schedule.allEvents")).performClick()
        // The footer tells of the long press in words, not as its raw key.
        rule.onNodeWithText(L10n.text("schedule.longPressHint")).assertExists()
        // Checks that the key string itself is absent, not only that the words are present.
        rule.onNodeWithText("schedule.longPressHint").assertDoesNotExist()
        deleteEvent("SHIBUYA NIGHT SESSION")
        // The deletion is already in the saved file, before the sheet closes.
        assertFalse(savedSchedule().contains("demo-river-pop"))
        deleteEvent("TOKYO IDOL CIRCUIT")
        rule.onNodeWithText(L10n.text("common.close")).performClick()

        rule.onNodeWithText(L10n.text("schedule.empty")).assertExists()
        rule.onNodeWithText(L10n.text("import.title")).performClick()
        rule.onNodeWithText(L10n.text("settings.loadDemo")).performScrollTo().performClick()
        // Exactly two nodes read SKY HALL once the demo is back.
        rule.onAllNodesWithText("SKY HALL").assertCountEquals(2)
        assertTrue(savedSchedule().contains("demo-river-pop"))
        assertTrue(savedSchedule().contains("demo-tokyo-idol-circuit"))
    }
}
