package com.gallanex.kit.ui.schedule

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.theme.KitDate
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The demo timetable on the board: favourites marked, and day, event, All / Mine and kind filters. */
@RunWith(AndroidJUnit4::class)
class ScheduleBoardJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun SemanticsNodeInteractionsProvider.count(text: String, description: String? = null) =
        onAllNodes(if (description == null) hasText(text) else hasText(text) and hasContentDescription(description))

    private fun SemanticsNodeInteractionCollection.assertAny() = assertTrue(fetchSemanticsNodes().isNotEmpty())

    @Test
    fun demoBoardFollowsDayEventFavouriteAndKindChoices() {
        rule.openSchedule()
        val favorite = L10n.text("ledger.member.favorite")
        // Today's demo favourites are the first two artists' sessions; eight of them, nine overlapping pairs.
        rule.count("星色ノート", favorite).assertAny()
        rule.count("ミントシグナル", favorite).assertCountEquals(0)
        rule.onAllNodesWithText("ミントシグナル").assertAny()
        rule.onNodeWithText(L10n.format("schedule.favoritesCount", 8)).assertExists()
        rule.onNodeWithText(L10n.format("schedule.conflictsCount", 9)).assertExists()

        // SKY HALL has a live and a goods column today.
        rule.onAllNodesWithText("SKY HALL").assertCountEquals(2)
        rule.onNodeWithText(L10n.text("schedule.goods")).performClick()
        rule.onAllNodesWithText("SKY HALL").assertCountEquals(1)
        rule.onNodeWithText(L10n.text("schedule.allKinds")).performClick()

        rule.onNodeWithText(L10n.text("schedule.mine")).performClick()
        rule.onAllNodesWithText("ミントシグナル").assertCountEquals(0)
        rule.count("星色ノート", favorite).assertAny()
        rule.onNodeWithText(L10n.text("schedule.all")).performClick()

        rule.onAllNodesWithText("RIVER LOFT").assertCountEquals(2)
        rule.onNodeWithText(L10n.text("schedule.allEvents")).performClick()
        rule.onNodeWithText("SHIBUYA NIGHT SESSION").performClick()
        rule.onNodeWithText(L10n.text("common.close")).performClick()
        rule.onAllNodesWithText("RIVER LOFT").assertCountEquals(0)
        rule.onNodeWithText("TOKYO IDOL CIRCUIT").assertExists()
        rule.onNodeWithText(L10n.format("schedule.conflictsCount", 3)).assertExists()

        // Tomorrow's first live starts at noon in Tokyo.
        val tomorrow = LocalDate.now(ZoneId.of("Asia/Tokyo")).plusDays(1)
        rule.onAllNodesWithText("12:00–12:35").assertCountEquals(0)
        rule.onNodeWithText(KitDate.string(tomorrow, "M/d EEE")).performClick()
        rule.onAllNodesWithText("12:00–12:35").assertCountEquals(1)
    }
}
