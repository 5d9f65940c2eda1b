/*
 * Drives the schedule board on its demo timetable and checks block counts against counts worked
 * out from the store's own document, so the test does not depend on the hour it runs. A block is
 * any node with a long-click action, and the favourite and conflict marks narrow that match. The
 * steps go in order through the kind filter, the All / Mine switch, the day strip and the event
 * list, and each filter is set back before the next so every count starts from the full day.
 */
package com.gallanex.kit.ui.schedule

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.MainActivity
import com.gallanex.kit.core.FestivalSession
import com.gallanex.kit.core.ScheduleFavorites
import com.gallanex.kit.core.SessionKind
import com.gallanex.kit.data.kitApp
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.theme.KitDate
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The demo timetable on the board: favourites marked, and day, event, All / Mine and kind filters.
 * The demo starts at the current hour, so the counts come from its document for the shown day.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ScheduleBoardJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use calls kitApp() again instead of keeping the store from when the class
     * was built.
     */
    private val store get() = kitApp().scheduleStore
    private val favorite = hasContentDescription(L10n.text("ledger.member.favorite"))
    /**
     * Board blocks are told apart from headers and chips by their long-click action alone.
     */
    private val block = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)

    /**
     * The default joins block with itself, so blocks() is every block on the board.
     */
    private fun blocks(matcher: SemanticsMatcher = block) = rule.onAllNodes(block and matcher)

    /** Sessions of [day] in the demo's events named [events] that pass [keep]. */
    private fun expected(day: LocalDate, events: Set<String>, keep: (String, FestivalSession) -> Boolean = { _, _ -> true }) =
        store.document.events.filter { it.id in events }
            .sumOf { event -> event.sessions(day).count { keep(ScheduleFavorites.id(event.id, it.id), it) } }

    @Test
    fun demoBoardFollowsDayEventFavouriteAndKindChoices() {
        rule.openSchedule()
        // The expected counts use today's date in Asia/Tokyo, so they match only while the board
        // opens on that date.
        val today = LocalDate.now(ZoneId.of("Asia/Tokyo"))
        val both = store.document.events.map { it.id }.toSet()
        // The session is ignored; a block counts as mine when the store holds its combined event
        // and session id as a favourite.
        val mine = { id: String, _: FestivalSession -> store.isFavorite(id) }
        blocks().assertCountEquals(expected(today, both))
        blocks(favorite).assertCountEquals(expected(today, both, mine))
        // At least one block of this artist carries the favourite mark, while the next artist has
        // none.
        blocks(hasText("星色ノート") and favorite).fetchSemanticsNodes().also { assertTrue(it.isNotEmpty()) }
        blocks(hasText("ミントシグナル") and favorite).assertCountEquals(0)
        rule.onNodeWithText(L10n.format("schedule.favoritesCount", expected(today, both, mine))).assertExists()
        // The first two artists' sessions overlap, and only favourites are marked as conflicts.
        val conflict = hasContentDescription(L10n.text("schedule.timeConflict"))
        blocks(conflict).fetchSemanticsNodes().also { assertTrue(it.isNotEmpty()) }
        // Every conflict-marked block must also carry the favourite mark.
        blocks(conflict and !favorite).assertCountEquals(0)

        rule.onNodeWithText(L10n.text("schedule.goods")).performClick()
        blocks().assertCountEquals(expected(today, both) { _, s -> s.kind == SessionKind.goods })
        // Back to all kinds, so the Mine counts below are not cut down to goods.
        rule.onNodeWithText(L10n.text("schedule.allKinds")).performClick()

        rule.onNodeWithText(L10n.text("schedule.mine")).performClick()
        blocks().assertCountEquals(expected(today, both, mine))
        blocks(!favorite).assertCountEquals(0)
        // All again, so tomorrow's count includes sessions that are not favourites.
        rule.onNodeWithText(L10n.text("schedule.all")).performClick()

        val tomorrow = today.plusDays(1)
        rule.onNodeWithText(KitDate.string(tomorrow, "M/d EEE")).performClick()
        // The chosen day also shows as a header with the full date.
        rule.onNodeWithText(KitDate.string(tomorrow, "yyyy.MM.dd EEE")).assertExists()
        blocks().assertCountEquals(expected(tomorrow, both))

        // Tapping SHIBUYA NIGHT SESSION in the event list leaves only TOKYO IDOL CIRCUIT on the
        // board: no node reads RIVER LOFT, and the count is that event's sessions for tomorrow.
        rule.onNodeWithText(L10n.text("schedule.allEvents")).performClick()
        rule.onNodeWithText("SHIBUYA NIGHT SESSION").performClick()
        rule.onNodeWithText(L10n.text("common.close")).performClick()
        rule.onNodeWithText("TOKYO IDOL CIRCUIT").assertExists()
        rule.onAllNodesWithText("RIVER LOFT").assertCountEquals(0)
        blocks().assertCountEquals(expected(tomorrow, setOf("demo-tokyo-idol-circuit")))
    }
}
