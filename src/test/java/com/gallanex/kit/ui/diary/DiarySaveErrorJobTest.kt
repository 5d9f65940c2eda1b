/*
 * Forces the diary save to fail by putting a directory where diary.json should be, then checks
 * that closing the editor shows the error instead of dismissing it, and that Retry writes the
 * entry once the directory is gone. The order matters: the blocker must exist before the first
 * close and be removed before Retry.
 */
package com.gallanex.kit.ui.diary

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.MainActivity
import com.gallanex.kit.core.DiaryImporter
import com.gallanex.kit.i18n.L10n
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A save that cannot be written keeps the editor open with its error; Retry saves once it can. */
@RunWith(AndroidJUnit4::class)
class DiarySaveErrorJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun failedSaveKeepsTheEditorOpenUntilRetrySucceeds() {
        val file = File(rule.activity.filesDir, "GallanexKit/diary.json")
        // A folder in the file's place makes every write fail.
        file.delete()
        // mkdirs on a child path creates diary.json itself as a directory.
        File(file, "blocker").mkdirs()
        rule.onNodeWithText(L10n.text("diary.title")).performClick()
        rule.onNodeWithText(L10n.text("diary.add")).performClick()
        // Index 0 is the first text field inside the dialog; the saved title checked at the end
        // shows that it is the title field.
        rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[0].performTextInput("Kept")
        rule.onNodeWithText(L10n.text("common.close")).performClick()
        rule.onNodeWithText(L10n.text("diary.saveError")).assertExists()

        // deleteRecursively removes the folder and its child, so the next write can create the
        // file.
        file.deleteRecursively()
        rule.onNodeWithText(L10n.text("diary.retry")).performScrollTo().performClick()
        rule.onNodeWithText(L10n.text("diary.saved")).assertExists()
        rule.onNodeWithText(L10n.text("common.close")).performClick()
        rule.onNodeWithText("Kept").assertExists()
        // single also checks that the retry wrote one entry, not two.
        assertEquals("Kept", DiaryImporter.parse(file.readBytes()).entries.single().title)
    }
}
