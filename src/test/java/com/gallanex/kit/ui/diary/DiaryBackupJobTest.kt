/*
 * Seeds two diary entries straight into the store, then goes through settings to the diary backup
 * and exports it, answering the document picker with a cache file. The export must parse equal to
 * diary.json on disk. After entry b is deleted, importing the same file previews one new and one
 * existing entry, and applying it restores b. Finally, pasted JSON holding an empty entry is
 * refused with a missing-field error and leaves both entries stored.
 */
package com.gallanex.kit.ui.diary

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.KitApplication
import com.gallanex.kit.MainActivity
import com.gallanex.kit.core.DiaryEntry
import com.gallanex.kit.core.DiaryImporter
import com.gallanex.kit.i18n.L10n
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Exports the diary backup, imports it again through the preview, and rejects a bad backup. */
@RunWith(AndroidJUnit4::class)
class DiaryBackupJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Replies OK with the file's URI to the latest activity-for-result request, then lets the UI
     * finish handling it.
     */
    private fun answerPicker(file: File) {
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
    }

    @Test
    fun exportImportAndRejectABadBackup() {
        val app = KitApplication.stores(rule.activity)
        app.diaryStore.upsertEntry(DiaryEntry(id = "a", title = "Tokyo night"))
        app.diaryStore.upsertEntry(DiaryEntry(id = "b", title = "Osaka day"))
        // The store's file under filesDir; the asserts read it to check what reached disk.
        val stored = File(rule.activity.filesDir, "GallanexKit/diary.json")
        rule.onNodeWithText(L10n.text("settings.title")).performClick()
        rule.onNodeWithText(L10n.text("settings.diaryBackup")).performScrollTo().performClick()
        rule.onNodeWithText(L10n.text("management.backup")).performClick()

        val backup = File(rule.activity.cacheDir, "backup.json")
        rule.onNodeWithText(L10n.text("diary.backup.export")).performClick()
        answerPicker(backup)
        // Both sides are parsed before comparing, so formatting differences in the JSON do not
        // matter.
        assertEquals(DiaryImporter.parse(stored.readBytes()), DiaryImporter.parse(backup.readBytes()))

        // One entry is gone since the backup, so the preview counts one new and one existing.
        app.diaryStore.deleteEntry("b")
        rule.onNodeWithText(L10n.text("ledger.file")).performScrollTo().performClick()
        answerPicker(backup)
        // Both counts are one, so this check holds whichever argument is the new count.
        rule.onNodeWithText(L10n.format("diary.backup.summary", 1, 1)).performScrollTo().assertExists()
        rule.onNodeWithText(L10n.text("diary.backup.apply")).performScrollTo().performClick()
        // Applying brings b back after a, in this order.
        assertEquals(listOf("a", "b"), DiaryImporter.parse(stored.readBytes()).entries.map { it.id })

        // The entries array holds one empty object, which validation rejects for missing fields.
        rule.onNode(hasSetTextAction()).performTextInput("{\"schemaVersion\": 1, \"entries\": [{}]}")
        rule.onNodeWithText(L10n.text("import.validate")).performScrollTo().performClick()
        rule.onNode(hasText(L10n.text("diary.error.missingField"), substring = true)).performScrollTo().assertExists()
        // The refused import leaves the two stored entries as they were.
        assertEquals(2, DiaryImporter.parse(stored.readBytes()).entries.size)
    }
}
