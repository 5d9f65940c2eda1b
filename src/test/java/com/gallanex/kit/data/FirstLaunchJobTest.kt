/*
 * Checks what the first start of the app leaves behind: four JSON files, a demo schedule with
 * favourites, a five-record demo ledger, and an empty diary and agenda. It then builds each store
 * anew from those files and expects equal documents, flags and remembered prices, with no storage
 * error.
 */
package com.gallanex.kit.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.core.favoritesForArtistIDs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FirstLaunchJobTest {
    @Test
    fun firstLaunchWritesDemosAndSecondLaunchReadsThemBack() {
        val app = kitApp()
        // kitFile("") is the GallanexKit folder itself, so exactly these four files and nothing
        // else may be there after the first launch.
        assertEquals(
            setOf("schedule.json", "ledger.json", "diary.json", "agenda.json"),
            kitFile("").list()!!.toSet(),
        )
        val schedule = app.scheduleStore
        assertTrue(schedule.isDemo)
        assertEquals(listOf("demo-tokyo-idol-circuit", "demo-river-pop"), schedule.document.events.map { it.id })
        // The demo favourites are the sessions of the first event's first two artists.
        val favorites = schedule.document.favoritesForArtistIDs(setOf("hoshiiro-note", "parallel-days"))
        assertEquals(favorites, schedule.favorites)
        assertTrue(favorites.isNotEmpty())
        assertTrue(app.ledgerStore.isDemo)
        assertEquals(5, app.ledgerStore.document.records.size)
        assertTrue(app.diaryStore.document.entries.isEmpty())
        assertTrue(app.agendaStore.document.entries.isEmpty())

        // A second launch builds the stores again from the same files.
        val schedule2 = ScheduleStore(app)
        assertEquals(schedule.document, schedule2.document)
        assertEquals(favorites, schedule2.favorites)
        assertTrue(schedule2.isDemo)
        val ledger2 = LedgerStore(app)
        assertEquals(app.ledgerStore.document, ledger2.document)
        // The reloaded ledger must still count as an untouched demo that an import may replace.
        assertTrue(ledger2.isDemo && ledger2.canReplaceDemo)
        // Remembered prices have to survive a reload, not just the document.
        assertEquals(app.ledgerStore.lastAddedPrices, ledger2.lastAddedPrices)
        assertEquals(app.diaryStore.document, DiaryStore(app).document)
        assertEquals(app.agendaStore.document, AgendaStore(app).document)
        // Reading back the files just written must produce no error text.
        listOf(schedule2.storageError, ledger2.storageError).forEach { assertEquals(null, it) }
    }
}
