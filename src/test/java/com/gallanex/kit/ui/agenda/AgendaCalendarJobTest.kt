package com.gallanex.kit.ui.agenda

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.MainActivity
import com.gallanex.kit.core.AgendaEntry
import com.gallanex.kit.ui.theme.KitDate
import java.time.LocalDate
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The month calendar marks the days with plans, lists a chosen day's plans, pages and comes back to today. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AgendaCalendarJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun calendarMarksListsPagesAndReturnsToToday() {
        val today = LocalDate.now()
        val later = today.plusMonths(1).withDayOfMonth(18)
        seed(
            AgendaEntry(title = "Soundcheck", startsAt = at(today, "10:00"), endsAt = at(today, "11:00")),
            AgendaEntry(title = "Encore night", startsAt = at(later, "19:00"), endsAt = at(later, "21:00")),
        )
        rule.openAgenda()
        rule.onNodeWithText("Soundcheck").assertExists()
        rule.onNodeWithText("Encore night").assertDoesNotExist()

        // The next-month chevron sits beside the month's title.
        fun month(day: LocalDate) = KitDate.string(day.withDayOfMonth(1), "yyyy MMM")
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText(month(today))))[1].performClick()
        rule.onNodeWithText(month(later)).assertExists()

        // A marked day's number is lifted 2dp by the dot under it; its unmarked neighbour in the
        // same week row is not.
        fun top(day: Int) = rule.onNodeWithText("$day", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top
        val lift = with(rule.density) { listOf(17, 19).map { (top(it) - top(18)).toDp() } }
        assertTrue(lift.toString(), lift.any { it in 1.dp..3.dp })

        rule.tap("18")
        rule.onNodeWithText("Encore night").assertExists()
        rule.onNodeWithText("Soundcheck").assertDoesNotExist()

        rule.tap(text("agenda.today"))
        rule.onNodeWithText(month(today)).assertExists()
        rule.onNodeWithText("Soundcheck").assertExists()
    }
}
