/*
 * Checks that each publishing path of the diary export menu hands out exactly the text DiaryCore
 * produces for the entry: Markdown and plain text on the clipboard, the two exported files, and
 * the share chooser. Robolectric shadows stand in for the system. The document-creator request is
 * read from the shadow activity and answered with a file Uri in the cache directory, and the
 * chooser is read from the application's started activities.
 */
package com.gallanex.kit.ui.diary

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.KitApplication
import com.gallanex.kit.MainActivity
import com.gallanex.kit.core.DiaryCore
import com.gallanex.kit.core.DiaryEntry
import com.gallanex.kit.core.DiaryEventContext
import com.gallanex.kit.i18n.L10n
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Publishes an entry: copies, exports through the document creator and shares it. */
@RunWith(AndroidJUnit4::class)
class DiaryPublishJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Taps an export button, asserts the suggested file name sent in EXTRA_TITLE, answers the
     * create-document request with a cache file Uri and returns what the app wrote there.
     * waitForIdle lets the result handling finish writing before the file is read.
     */
    private fun exportTo(label: String, name: String): String {
        rule.onNodeWithText(L10n.text(label)).performClick()
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(name, request.intent.getStringExtra(Intent.EXTRA_TITLE))
        val file = File(rule.activity.cacheDir, name)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
        return file.readText()
    }

    @Test
    fun copyExportAndShareAnEntry() {
        val app = KitApplication.stores(rule.activity)
        // The title and event date feed the export file names below: "Recap" and 2024-05-01 become
        // GallanexKit-recap-2024-05-01 with a .md or .txt ending.
        val entry = DiaryEntry(title = "Recap", body = "Body *text*", tags = listOf("live"), event = DiaryEventContext(name = "Fes", date = "2024-05-01"))
        app.diaryStore.upsertEntry(entry)
        rule.onNodeWithText(L10n.text("diary.title")).performClick()
        rule.onNodeWithText("Recap").performClick()
        rule.onNodeWithText(L10n.text("diary.export")).performScrollTo().performClick()

        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)!!
        rule.onNodeWithText(L10n.text("diary.copyMarkdown")).performClick()
        // Each copy replaces the primary clip, so item 0 holds the text of the latest copy.
        assertEquals(DiaryCore.markdown(entry), clipboard.primaryClip!!.getItemAt(0).text.toString())
        rule.onNodeWithText(L10n.text("import.copied")).assertExists()
        rule.onNodeWithText(L10n.text("diary.copyText")).performClick()
        assertEquals(DiaryCore.plainText(entry), clipboard.primaryClip!!.getItemAt(0).text.toString())

        assertEquals(DiaryCore.markdown(entry), exportTo("diary.exportMarkdown", "GallanexKit-recap-2024-05-01.md"))
        assertEquals(DiaryCore.plainText(entry), exportTo("diary.exportText", "GallanexKit-recap-2024-05-01.txt"))

        rule.onNodeWithText(L10n.text("diary.share")).performClick()
        val chooser = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The typed getParcelableExtra overload exists only from API 33 on.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(DiaryCore.plainText(entry), send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
