/*
 * Writes invalid JSON into all four data files and builds each store from them, checking the
 * reported read error and that loading alone leaves the files untouched. It then checks that the
 * first save of the ledger, diary and agenda sets the broken text aside in a recovery file and
 * writes a fresh schemaVersion 1 document.
 */
package com.gallanex.kit.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.core.AgendaEntry
import com.gallanex.kit.core.DiaryEntry
import com.gallanex.kit.core.LedgerProduct
import com.gallanex.kit.i18n.L10n
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UnreadableFileJobTest {
    @Test
    fun unreadableFilesAreReportedAndKeptAside() {
        val app = kitApp()
        val names = listOf("schedule", "ledger", "diary", "agenda")
        names.forEach { kitFile("$it.json").writeText("{ broken") }
        val schedule = ScheduleStore(app)
        val ledger = LedgerStore(app)
        val diary = DiaryStore(app)
        val agenda = AgendaStore(app)
        listOf(schedule.storageError, ledger.storageError, diary.storageError, agenda.storageError).forEach {
            // Only the localized read-error prefix and newline are checked; what follows is not.
            assertTrue(it!!.startsWith(L10n.text("settings.readError") + "\n"))
        }
        // Loading alone leaves each unreadable file where it is.
        names.forEach { assertEquals("{ broken", kitFile("$it.json").readText()) }
        // An unreadable schedule loads with no events rather than the demo.
        assertTrue(schedule.document.events.isEmpty())

        // The first save copies the unreadable ledger, diary and agenda files aside before writing.
        val now = Instant.parse("2024-05-01T10:00:00Z")
        assertTrue(ledger.upsertProduct(LedgerProduct("p", "Photo")))
        assertTrue(diary.upsertEntry(DiaryEntry(id = "d", title = "Day", createdAt = now, updatedAt = now)))
        assertTrue(agenda.upsert(AgendaEntry(id = "a", title = "Plan", startsAt = now, endsAt = now.plusSeconds(60))))
        // drop(1) skips the schedule, which this test never saves. single demands exactly one
        // recovery file per name.
        names.drop(1).forEach { name ->
            val aside = kitFile("").listFiles()!!.single { it.name.startsWith("$name.recovery-") }
            assertEquals("{ broken", aside.readText())
            assertTrue(kitFile("$name.json").readText().contains("\"schemaVersion\": 1"))
        }
        // A successful save clears the ledger's read error.
        assertEquals(null, ledger.storageError)
        assertEquals(listOf("a"), AgendaStore(app).document.entries.map { it.id })
    }
}
