/*
 * Seeds three diary entries straight into the store, opens the diary management sheet from
 * Settings, and runs its search box, status filter, date range and bulk delete in sequence,
 * finally reading diary.json to see which entries survived. Two entries fall in the current month,
 * on days 10 and 18, and one in a fixed past month, so each filter step narrows to a predictable
 * set. The steps share the sheet's state: the search is cleared before filtering, and the status
 * and date filters stack, which leaves only entry c for deletion.
 */
package com.gallanex.kit.ui.diary

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.KitApplication
import com.gallanex.kit.MainActivity
import com.gallanex.kit.core.DiaryEntry
import com.gallanex.kit.core.DiaryEventContext
import com.gallanex.kit.core.DiaryImporter
import com.gallanex.kit.core.DiaryStatus
import com.gallanex.kit.i18n.L10n
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Finds entries in the diary management sheet by text, status and date range, and deletes them. */
@RunWith(AndroidJUnit4::class)
class DiaryManagementJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Opens the date row named by the key, taps the clickable calendar cell whose text contains
     * the given day of the current month, written as full month name, day and year in US English,
     * and confirms with Done. withDayOfMonth throws for a day past the month's end, but 15 and 22
     * exist in every month.
     */
    private fun pick(row: String, day: Int) {
        rule.onNodeWithText(L10n.text(row)).performScrollTo().performClick()
        val date = LocalDate.now().withDayOfMonth(day).format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US))
        rule.onNode(hasText(date, substring = true) and hasClickAction()).performClick()
        rule.onNodeWithText(L10n.text("common.done")).performClick()
    }

    @Test
    fun searchFilterSelectAndDelete() {
        val app = KitApplication.stores(rule.activity)
        val month = LocalDate.now()
        // Entry a is ready and dated day 10 of this month, b is dated in a past month, and c is
        // day 18 of this month; b and c carry no explicit status. upsertEntry bypasses the UI, so
        // only the sheet itself is under test.
        listOf(
            DiaryEntry(id = "a", title = "Tokyo night", status = DiaryStatus.ready, event = DiaryEventContext(date = "${month.withDayOfMonth(10)}")),
            DiaryEntry(id = "b", title = "Osaka day", event = DiaryEventContext(date = "2024-06-01")),
            DiaryEntry(id = "c", title = "Nagoya eve", event = DiaryEventContext(date = "${month.withDayOfMonth(18)}")),
        ).forEach { app.diaryStore.upsertEntry(it) }
        rule.onNodeWithText(L10n.text("settings.title")).performClick()
        rule.onNodeWithText(L10n.text("settings.diaryBackup")).performScrollTo().performClick()

        // Lower-case "osaka" still finds "Osaka day", so the search ignores case; onNode requires
        // the sheet to have exactly one text field at this point.
        rule.onNode(hasSetTextAction()).performTextInput("osaka")
        rule.onNodeWithText("Tokyo night").assertDoesNotExist()
        rule.onNodeWithText("Osaka day").assertExists()
        // Cleared so the search does not also narrow the filter steps below.
        rule.onNode(hasSetTextAction()).performTextClearance()

        rule.onNodeWithText(L10n.text("management.filters")).performClick()
        rule.onNodeWithText(L10n.text("management.all")).performClick()
        rule.onNodeWithText(L10n.text("diary.filter.draft")).performClick()
        rule.onNodeWithText("Tokyo night").assertDoesNotExist()
        // Flips the sheet's only toggleable control before the date rows are used; onNode fails if
        // there is more than one.
        rule.onNode(isToggleable()).performClick()
        // Days of the picker's middle rows, which show whatever weekday the month starts on.
        pick("management.startDate", 22)
        // Start 22 with end 15 is an inverted range, which the sheet has to flag.
        pick("management.endDate", 15)
        rule.onNodeWithText(L10n.text("management.invalidDateRange")).performScrollTo().assertExists()
        // Start moves first, leaving 15 to 15 for a moment, then end widens it to 15 to 22, which
        // holds c on day 18 but not a on day 10 or b in its past month.
        pick("management.startDate", 15)
        pick("management.endDate", 22)
        rule.onNodeWithText(L10n.text("management.invalidDateRange")).assertDoesNotExist()
        rule.onNodeWithText("Osaka day").assertDoesNotExist()

        // Only c passes both the draft filter and the 15 to 22 range, so the selected count is 1.
        rule.onNodeWithText(L10n.text("management.selectFiltered")).performScrollTo().performClick()
        rule.onNodeWithText(L10n.format("management.selectedCount", 1)).assertExists()
        rule.onNodeWithText(L10n.text("management.deleteSelected")).performClick()
        // The first tap asks for confirmation; the confirm button has the same label, and onLast
        // picks it over the sheet's own button.
        rule.onAllNodesWithText(L10n.text("management.deleteSelected")).onLast().performClick()
        val saved = DiaryImporter.parse(File(rule.activity.filesDir, "GallanexKit/diary.json").readBytes()).entries
        // The file keeps a and b in their original order, which shows that only the filtered entry
        // was deleted.
        assertEquals(listOf("a", "b"), saved.map { it.id })
        rule.onNodeWithText("Nagoya eve").assertDoesNotExist()
    }
}
