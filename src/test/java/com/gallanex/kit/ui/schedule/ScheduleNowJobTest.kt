/*
 * Imports a one-event UTC timetable whose first session covers almost all of today and whose
 * second runs from 06:00 to 18:00 tomorrow, and then checks the Now button. On today, Now brings
 * the current-time line into view from whichever end of the board it was scrolled to. On tomorrow,
 * which the current time is not in, Now shows the no-current-time message and scrolls back so that
 * 06:00 shows.
 */
package com.gallanex.kit.ui.schedule

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.MainActivity
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.theme.KitDate
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Now centres the board on the current time when it lies in the day, and goes to the top otherwise. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ScheduleNowJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls the one node that has a vertical scroll range by [by] pixels; positive goes toward
     * later hours, and a value of 100,000 carries it to the board's edge.
     */
    private fun scrollBoard(by: Float) = rule
        .onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, by) }

    @Test
    fun nowGoesToCurrentTimeInsideTheDayElseToTop() {
        // Dates are taken in UTC to match the event's time zone.
        val today = LocalDate.now(ZoneOffset.UTC)
        val tomorrow = today.plusDays(1)
        // One set fills today in UTC, another most of tomorrow.
        rule.openSchedule()
        rule.importJson(
            """{"schemaVersion":1,"events":[{"id":"e","name":"E","city":"C","timeZone":"UTC",
              "venues":[{"id":"v","name":"V","color":"#7AC9EC"}],"artists":[{"id":"a","name":"A"}],
              "sessions":[
                {"id":"s1","artistID":"a","venueID":"v","kind":"live","startsAt":"${today}T00:00:00Z","endsAt":"${today}T23:59:00Z"},
                {"id":"s2","artistID":"a","venueID":"v","kind":"live","startsAt":"${tomorrow}T06:00:00Z","endsAt":"${tomorrow}T18:00:00Z"}]}]}""",
        )
        val nowLine = rule.onNodeWithContentDescription(L10n.text("schedule.now"))
        // Scroll to whichever end lies far from the current time.
        scrollBoard(if (LocalTime.now(ZoneOffset.UTC).hour < 12) 100_000f else -100_000f)
        nowLine.assertIsNotDisplayed()
        rule.onNodeWithText(L10n.text("schedule.now")).performClick()
        nowLine.assertIsDisplayed()

        rule.onNodeWithText(KitDate.string(tomorrow, "M/d EEE")).performClick()
        // At the bottom of tomorrow's board the 06:00 label is out of view, so seeing it after Now
        // shows that Now went to the top.
        scrollBoard(100_000f)
        rule.onNodeWithText("06:00").assertIsNotDisplayed()
        rule.onNodeWithText(L10n.text("schedule.now")).performClick()
        rule.onNodeWithText(L10n.text("schedule.noCurrentTime")).assertExists()
        rule.onNodeWithText("06:00").assertIsDisplayed()
    }
}
