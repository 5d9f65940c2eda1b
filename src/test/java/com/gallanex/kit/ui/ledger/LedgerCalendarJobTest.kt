/*
 * Opens the ledger with its demo data, checks today's summary and member rows, then steps back one
 * day at a time and checks each day's records. tapDay tracks the month the calendar shows in the
 * month field. It therefore needs the days to be visited from newest to oldest and never more than
 * one month back per step.
 */
package com.gallanex.kit.ui.ledger

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.MainActivity
import com.gallanex.kit.i18n.L10n
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The demo ledger in the calendar: each day's records and totals. */
@RunWith(AndroidJUnit4::class)
class LedgerCalendarJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The month the calendar is assumed to show; it starts at the current month, and only tapDay
     * changes it.
     */
    private var month = YearMonth.now()

    /**
     * When the day falls outside the tracked month, the previous-month button is tapped once
     * before the day number, so a day two months back would land in the wrong month.
     */
    private fun tapDay(day: LocalDate) {
        if (YearMonth.from(day) != month) {
            rule.onNodeWithContentDescription(L10n.text("ledger.previousMonth")).performScrollTo().performClick()
            month = YearMonth.from(day)
        }
        rule.onNodeWithText(day.dayOfMonth.toString()).performScrollTo().performClick()
    }

    @Test
    fun demoRecordsShowOnTheirDaysWithTotals() {
        val today = rule.openLedger()
        // Today: Mio 5 cheki and 2 wide, Rina 3 cheki, all in yen.
        rule.onNodeWithText(L10n.text("ledger.dailySummary")).assertExists()
        // Mio's 5 cheki and Rina's 3 at 2,000 each make 16,000 yen, and Mio's 2 wide at 3,500 add
        // 7,000, giving 23,000 across 10 items.
        rule.onNodeWithText(money("JPY", 23_000)).assertExists()
        rule.onNodeWithText(L10n.format("ledger.itemsCount", 10)).assertExists()
        rule.onNodeWithText(L10n.format("ledger.membersCount", 2)).assertExists()
        // Mio's two records are listed to choose from; Rina's single one opens its details.
        rule.onNodeWithText("Mio").performScrollTo().performClick()
        // 7,000 is Mio's wide record: 2 at 3,500.
        rule.inSheet(money("JPY", 7_000)).assertExists()
        rule.inSheet(L10n.text("common.close")).performClick()
        rule.onNodeWithText("Rina").performScrollTo().performClick()
        rule.inSheet(L10n.text("ledger.recordDetails")).assertExists()
        rule.inSheet(money("JPY", 6_000)).assertExists()
        rule.inSheet(L10n.text("common.close")).performClick()

        // Yesterday shows PRISM DAYS with 4 items, two days ago Sora with 2, and three days ago
        // nothing.
        tapDay(today.minusDays(1))
        rule.onNodeWithText("PRISM DAYS").assertExists()
        rule.onNodeWithText(L10n.format("ledger.itemsCount", 4)).assertExists()
        tapDay(today.minusDays(2))
        rule.onNodeWithText("Sora").assertExists()
        rule.onNodeWithText(L10n.format("ledger.itemsCount", 2)).assertExists()
        tapDay(today.minusDays(3))
        rule.onNodeWithText(L10n.text("ledger.noRecords")).assertExists()
    }
}
