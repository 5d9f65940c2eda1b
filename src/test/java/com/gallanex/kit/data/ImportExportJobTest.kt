/*
 * Round-trips one small document of each kind through its importer's encode and parse and through
 * the matching store's importDocument. The first test feeds broken JSON text to each parser,
 * expecting a KitIssue carrying a message key and a JSON path. It also hands bad documents to the
 * stores, expecting false, a storageError of the localized text plus the path, and data files that
 * are byte-for-byte unchanged. The second test exports each store's current contents and parses
 * the result back to an equal document.
 */
package com.gallanex.kit.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.core.AgendaDocument
import com.gallanex.kit.core.AgendaEntry
import com.gallanex.kit.core.AgendaImporter
import com.gallanex.kit.core.Artist
import com.gallanex.kit.core.DiaryDocument
import com.gallanex.kit.core.DiaryEntry
import com.gallanex.kit.core.DiaryEventContext
import com.gallanex.kit.core.DiaryImporter
import com.gallanex.kit.core.FestivalEvent
import com.gallanex.kit.core.FestivalSession
import com.gallanex.kit.core.KitIssue
import com.gallanex.kit.core.LedgerDocument
import com.gallanex.kit.core.LedgerEvent
import com.gallanex.kit.core.LedgerGroup
import com.gallanex.kit.core.LedgerImporter
import com.gallanex.kit.core.LedgerMember
import com.gallanex.kit.core.LedgerMembership
import com.gallanex.kit.core.LedgerProduct
import com.gallanex.kit.core.LedgerRecord
import com.gallanex.kit.core.ScheduleDocument
import com.gallanex.kit.core.ScheduleImporter
import com.gallanex.kit.core.SessionKind
import com.gallanex.kit.core.Venue
import com.gallanex.kit.i18n.L10n
import java.time.Instant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ImportExportJobTest {
    /**
     * A fixed instant keeps encoded timestamps stable as 2024-05-01T10:00:00.000Z, the exact text
     * the timestamp refusal replaces.
     */
    private val t0 = Instant.parse("2024-05-01T10:00:00Z")
    /**
     * One event with one venue, one artist and one 30-minute (1800 s) live session.
     */
    private val schedule = ScheduleDocument(
        events = listOf(
            FestivalEvent(
                "fes", "Fes", "Tokyo", "Asia/Tokyo", listOf(Venue("v", "Hall", "#112233")), listOf(Artist("a", "Aria")),
                listOf(FestivalSession("s", "a", "v", SessionKind.live, t0, t0.plusSeconds(1800))),
            ),
        ),
    )
    /**
     * Its ids m, g, p and e all exist in the ledger below, so it passes the reference checks until
     * a refusal case changes its eventID.
     */
    private val record = LedgerRecord("r", "2024-05-01", "m", "g", "p", 2, 500, "JPY", "e", "Mei", "Group", "Photo", "#112233")
    private val ledger = LedgerDocument(
        groups = listOf(LedgerGroup("g", "Group")),
        members = listOf(LedgerMember("m", "Mei")),
        memberships = listOf(LedgerMembership("ms", "m", "g", "#112233")),
        products = listOf(LedgerProduct("p", "Photo")),
        events = listOf(LedgerEvent("e", "Live")),
        records = listOf(record),
    )
    private val diary = DiaryDocument(
        entries = listOf(
            DiaryEntry(id = "d", title = "Day", body = "Body", tags = listOf("live"), event = DiaryEventContext(name = "Live", date = "2024-05-01"), createdAt = t0, updatedAt = t0),
        ),
    )
    /**
     * Two entries with distinct ids a and b, so turning b into a gives the duplicate-id refusal.
     */
    private val agenda = AgendaDocument(
        listOf("a", "b").map { AgendaEntry(id = it, title = "Plan $it", startsAt = t0, endsAt = t0.plusSeconds(3600), timeZone = "Asia/Tokyo") },
    )

    /**
     * Reads the four files' raw bytes in a fixed order so two snapshots can be zipped and compared
     * pairwise.
     */
    private fun files() = listOf("schedule.json", "ledger.json", "diary.json", "agenda.json").map { kitFile(it).readBytes() }

    /**
     * fail throws AssertionError, which is an Error rather than an Exception, so an accepted input
     * is not swallowed by the catch. Any other exception type fails the cast to KitIssue. Key and
     * path are compared together as one pair.
     */
    private fun refused(key: String, path: String, parse: () -> Any) {
        try {
            parse()
            fail("accepted input with $key")
        } catch (error: Exception) {
            val issue = error as KitIssue
            assertEquals(key to path, issue.key to issue.path)
        }
    }

    @Test
    fun importingEachFormatReplacesOrMergesAndRefusesBadInput() {
        val app = kitApp()
        // The untouched demos are replaced; the empty diary and agenda are merged into.
        app.scheduleStore.importDocument(ScheduleImporter.parse(ScheduleImporter.encode(schedule)))
        assertEquals(schedule.events, app.scheduleStore.document.events)
        assertFalse(app.scheduleStore.isDemo)
        // Importing a schedule drops the demo favourites.
        assertTrue(app.scheduleStore.favorites.isEmpty())
        assertTrue(app.ledgerStore.importDocument(LedgerImporter.parse(LedgerImporter.encode(ledger))))
        assertEquals(ledger, app.ledgerStore.document)
        assertFalse(app.ledgerStore.isDemo)
        assertTrue(app.diaryStore.importDocument(DiaryImporter.parse(DiaryImporter.encode(diary))))
        // Importing the same entry again is accepted as a merge of identical content. The conflict
        // case below changes only the body and is refused.
        assertTrue(app.diaryStore.importDocument(diary))
        assertEquals(diary, app.diaryStore.document)
        assertTrue(app.agendaStore.importDocument(AgendaImporter.parse(AgendaImporter.encode(agenda))))
        assertEquals(agenda, app.agendaStore.document)
        // A fresh store reads the imported agenda from disk, so the import was saved.
        assertEquals(agenda, AgendaStore(app).document)

        // Snapshot taken before the refusals, to prove afterwards that none of them wrote
        // anything.
        val saved = files()
        val scheduleText = ScheduleImporter.encode(schedule)
        // The replacements depend on the encoder writing a space after each colon.
        refused("import.error.schemaVersion", "$.schemaVersion") { ScheduleImporter.parse(scheduleText.replace("\"schemaVersion\": 1", "\"schemaVersion\": 2")) }
        refused("import.error.emptyField", "$.events[0].name") { ScheduleImporter.parse(scheduleText.replace("\"name\": \"Fes\"", "\"name\": \" \"")) }
        refused("ledger.error.reference", "$.records[0].eventID") { LedgerImporter.parse(LedgerImporter.encode(ledger).replace("\"eventID\": \"e\"", "\"eventID\": \"x\"")) }
        // Both createdAt and updatedAt are broken by replace, and the path reported is createdAt.
        refused("diary.error.timestamp", "$.entries[0].createdAt") { DiaryImporter.parse(DiaryImporter.encode(diary).replace("2024-05-01T10:00:00.000Z", "2024-05-01 10:00")) }
        // The duplicate is reported at the second entry, index 1, since the first holder of an id
        // is accepted.
        refused("agenda.error.id", "$.entries[1].id") { AgendaImporter.parse(AgendaImporter.encode(agenda).replace("\"id\": \"b\"", "\"id\": \"a\"")) }
        // The stores refuse bad documents themselves and report the key's text and the path.
        assertFalse(app.ledgerStore.importDocument(ledger.copy(records = listOf(record.copy(eventID = "x")))))
        // storageError is the localized text of the key, a newline, then the path.
        assertEquals("${L10n.text("ledger.error.reference")}\n$.records[0].eventID", app.ledgerStore.storageError)
        assertFalse(app.agendaStore.importDocument(AgendaDocument(agenda.entries.map { it.copy(id = "a") })))
        assertEquals("${L10n.text("agenda.error.id")}\n$.entries[1].id", app.agendaStore.storageError)
        assertFalse(app.diaryStore.importDocument(DiaryDocument(entries = diary.entries.map { it.copy(body = "Other") })))
        // A diary conflict is located by an id selector rather than a list index.
        assertEquals("${L10n.text("diary.error.entryConflict")}\n$.entries[id=d]", app.diaryStore.storageError)
        files().zip(saved).forEach { (now, before) -> assertArrayEquals(before, now) }
    }

    @Test
    fun exportingEachStoreAndImportingTheResultGivesTheSameDocument() {
        val app = kitApp()
        // The schedule and ledger already hold demos; this gives the diary and agenda something to
        // export.
        assertTrue(app.diaryStore.upsertEntry(diary.entries[0]))
        assertTrue(app.agendaStore.upsert(agenda.entries[0]))
        assertEquals(app.scheduleStore.document, ScheduleImporter.parse(ScheduleImporter.encode(app.scheduleStore.document)))
        assertEquals(app.ledgerStore.document, LedgerImporter.parse(LedgerImporter.encode(app.ledgerStore.document)))
        // Diary and agenda are exported through the store's exportJSON rather than the importer's
        // encode.
        assertEquals(app.diaryStore.document, DiaryImporter.parse(app.diaryStore.exportJSON()))
        assertEquals(app.agendaStore.document, AgendaImporter.parse(app.agendaStore.exportJSON()))
    }
}
