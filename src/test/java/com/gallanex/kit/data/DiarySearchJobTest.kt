/*
 * Saves two diary entries, reads them back through a fresh DiaryStore, and checks tag parsing,
 * multi-word search, the start-date filter and the exact Markdown and plain-text output for one
 * entry.
 */
package com.gallanex.kit.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.core.DiaryCore
import com.gallanex.kit.core.DiaryEntry
import com.gallanex.kit.core.DiaryEntryFilter
import com.gallanex.kit.core.DiaryEventContext
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DiarySearchJobTest {
    @Test
    fun diarySearchTagsAndRenderings() {
        val app = kitApp()
        val store = app.diaryStore
        val t0 = Instant.parse("2024-05-01T10:00:00Z")
        // The leading # is stripped and the comma, ideographic comma and fullwidth semicolon all
        // split tags. "live" is dropped as a case-insensitive duplicate of "Live", keeping the
        // first spelling.
        val tags = DiaryCore.parseTags("#Live, live、Tokyo；Café")
        assertEquals(listOf("Live", "Tokyo", "Café"), tags)
        val night = DiaryEntry(
            id = "d1", title = "Night *show*", body = "Body **bold**", summary = "Sum", tags = tags,
            event = DiaryEventContext(name = "Live", date = "2024-05-01", city = "Tokyo"), createdAt = t0, updatedAt = t0,
        )
        val morning = DiaryEntry(id = "d2", title = "Morning", tags = listOf("Osaka"), event = DiaryEventContext(date = "2024-05-02"), createdAt = t0, updatedAt = t0)
        assertTrue(store.upsertEntry(night) && store.upsertEntry(morning))
        val entries = DiaryStore(app).document.entries
        // The entries come back equal and in the order they were saved.
        assertEquals(listOf(night, morning), entries)

        // Every word must match somewhere, ignoring case and accents; tags are searched too.
        assertEquals(listOf("d1"), DiaryCore.search(entries, "CAFE tokyo").map { it.id })
        assertEquals(listOf("d2"), DiaryCore.search(entries, "osaka").map { it.id })
        // A blank query keeps every entry in stored order.
        assertEquals(listOf("d1", "d2"), DiaryCore.search(entries, "  ").map { it.id })
        // The filter compares event dates, so d1 dated 2024-05-01 falls before the start and only
        // d2 stays.
        assertEquals(listOf("d2"), DiaryEntryFilter(startDate = "2024-05-02").matching(entries).map { it.id })

        // In Markdown the title's asterisks are escaped while the body passes through unchanged.
        // Event name, date and city become list items, and tags are joined with # prefixes.
        assertEquals(
            "# Night \\*show\\*\n\n- Live\n- 2024-05-01\n- Tokyo\n\n#Live #Tokyo #Café\n\nSum\n\nBody **bold**\n",
            DiaryCore.markdown(night),
        )
        // Plain text keeps the title unescaped and puts the event fields on bare lines.
        assertEquals(
            "Night *show*\n\nLive\n2024-05-01\nTokyo\n\n#Live #Tokyo #Café\n\nSum\n\nBody **bold**\n",
            DiaryCore.plainText(night),
        )
    }
}
