/*
 * Seeds one ready entry and one entry without a status, then checks the diary list's ordering, its
 * case-insensitive search, and the draft and ready status chips. The search is cleared between
 * steps and typed again at the end, so the final empty-state message shows that a search and a
 * status filter combine.
 */
package com.gallanex.kit.ui.diary

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.KitApplication
import com.gallanex.kit.MainActivity
import com.gallanex.kit.core.DiaryEntry
import com.gallanex.kit.core.DiaryEventContext
import com.gallanex.kit.core.DiaryStatus
import com.gallanex.kit.i18n.L10n
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Searches the diary list and filters it by status. */
@RunWith(AndroidJUnit4::class)
class DiarySearchFilterJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun searchAndFilterTheList() {
        val app = KitApplication.stores(rule.activity)
        // Tokyo is dated a month before Osaka, so the list has to show Osaka above it.
        app.diaryStore.upsertEntry(DiaryEntry(title = "Tokyo night", status = DiaryStatus.ready, event = DiaryEventContext(date = "2024-05-01")))
        app.diaryStore.upsertEntry(DiaryEntry(title = "Osaka day", event = DiaryEventContext(date = "2024-06-01")))
        rule.onNodeWithText(L10n.text("diary.title")).performClick()

        // The newest event date comes first.
        assertTrue(rule.onNodeWithText("Osaka day").getUnclippedBoundsInRoot().top < rule.onNodeWithText("Tokyo night").getUnclippedBoundsInRoot().top)
        // The search field is the only node with a set-text action at this point; onNode fails
        // otherwise.
        rule.onNode(hasSetTextAction()).performTextInput("tokyo")
        rule.onNodeWithText("Osaka day").assertDoesNotExist()
        rule.onNodeWithText("Tokyo night").assertExists()
        rule.onNodeWithText(L10n.text("diary.clearSearch")).performClick()

        // isSelectable narrows the match to the filter chip, because onNode fails if several nodes
        // carry the same label.
        rule.onNode(hasText(L10n.text("diary.filter.draft")) and isSelectable()).performClick()
        rule.onNodeWithText("Tokyo night").assertDoesNotExist()
        rule.onNodeWithText("Osaka day").assertExists()
        rule.onNode(hasText(L10n.text("diary.filter.ready")) and isSelectable()).performClick()
        rule.onNodeWithText("Osaka day").assertDoesNotExist()
        rule.onNodeWithText("Tokyo night").assertExists()
        // The ready filter stays on and Osaka is not ready, so this search matches nothing.
        rule.onNode(hasSetTextAction()).performTextInput("osaka")
        rule.onNodeWithText(L10n.text("diary.empty.search")).assertExists()
    }
}
