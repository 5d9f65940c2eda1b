/*
 * Replaces the demo ledger with one fixed at 2024-05-15 and adds, edits and deletes records,
 * checking each change against a freshly loaded LedgerStore. It then checks rankings, period
 * filters and summaries, price suggestions in their fallback order, and that archiving a member
 * and a group hides memberships but keeps records.
 */
package com.gallanex.kit.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.core.LedgerAnalytics
import com.gallanex.kit.core.LedgerDemo
import com.gallanex.kit.core.LedgerGrouping
import com.gallanex.kit.core.LedgerMembership
import com.gallanex.kit.core.LedgerMetric
import com.gallanex.kit.core.LedgerPeriod
import com.gallanex.kit.core.LedgerPriceSuggestions
import com.gallanex.kit.core.activeMemberships
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LedgerRecordsJobTest {
    @Test
    fun recordsCatalogRankingsPricesAndAnalytics() {
        val app = kitApp()
        val store = app.ledgerStore
        // The demo dated 2024-05-15 (Shanghai) replaces the untouched demo, so the dates are fixed.
        assertTrue(store.importDocument(LedgerDemo.document(Instant.parse("2024-05-15T03:00:00Z"))))
        // New records are copies of demo-rina, so they share its member, group, product and
        // currency.
        val template = store.document.records.first { it.id == "demo-rina" }
        val april = template.copy(id = "april", date = "2024-04-30", quantity = 8, unitPriceMinor = 2_100, eventID = null)
        assertTrue(store.saveRecord(template.copy(id = "gone")))
        // Saving then deleting gone leaves the record count unchanged.
        assertTrue(store.deleteRecord("gone"))
        assertTrue(store.saveRecord(april))
        assertTrue(store.saveRecord(april.copy(id = "last-year", date = "2023-12-31", quantity = 1)))
        // Saving with the existing id april replaces that record instead of adding one.
        assertTrue(store.saveRecord(april.copy(note = "edited")))
        assertEquals(store.document, LedgerStore(app).document)
        assertEquals("edited", LedgerStore(app).document.records.first { it.id == "april" }.note)
        // The five demo records plus april and last-year make 7.
        assertEquals(7, store.document.records.size)

        // Rankings: Mio 5 + 2 + 4 = 11 ties with Rina 3 + 8 = 11 in May and April; Sora's 2 ranks third.
        val spring = store.document.records.filter { it.date >= "2024-04-01" }
        val rows = LedgerAnalytics.rankings(spring, LedgerGrouping.memberCombined, LedgerMetric.quantity)
        // Tied members share rank 1 and the next gets rank 3, skipping 2.
        assertEquals(listOf("member:mio" to 1, "member:rina" to 1, "member:sora" to 3), rows.map { it.id to it.rank })
        // The spring total is 11 + 11 + 2 = 24, so Mio's share is 11/24.
        assertEquals(11.0 / 24.0, rows[0].share, 1e-9)

        // Analytics by day, month, year and lifetime.
        val counts = LedgerPeriod.entries.map { LedgerAnalytics.filtered(store.document.records, it, "2024-05-15").size }
        // Counts follow the order of LedgerPeriod.entries. There are 3 records on 05-15 and 5 in
        // May; 2024 adds april for 6, and all time adds last-year for 7.
        assertEquals(listOf(3, 5, 6, 7), counts)
        val day = LedgerAnalytics.summarize(LedgerAnalytics.filtered(store.document.records, LedgerPeriod.day, "2024-05-15"))
        // The 05-15 records total 10 items and 23,000 JPY in minor units.
        assertEquals(10 to mapOf("JPY" to 23_000L), day.quantity to day.amountsByCurrency)

        // Price suggestions: latest record on or before the date, then remembered price, then membership, else zero.
        val rinaLuna = store.document.memberships.first { it.id == "rina-luna" }
        val mioLuna = store.document.memberships.first { it.id == "mio-luna" }
        fun price(membership: LedgerMembership, product: String, date: String, memory: Boolean = true) =
            LedgerPriceSuggestions.price(store.document, membership, product, "JPY", date, if (memory) store.lastAddedPrices else emptyList()).unitPriceMinor
        assertEquals(2_000L, price(rinaLuna, "cheki", "2024-05-15"))
        // Only april, at 2,100, lies on or before 05-01; the demo records dated 05-15 are later.
        assertEquals(2_100L, price(rinaLuna, "cheki", "2024-05-01"))
        // No record is that early, so the 2,100 comes from lastAddedPrices.
        assertEquals(2_100L, price(mioLuna, "cheki", "2023-01-01"))
        assertEquals(3_500L, price(rinaLuna, "wide-cheki", "2024-05-15"))
        // With no record and no memory, Mio's 1,500 must come from the membership. Rina's
        // membership gives none, so the result is zero.
        assertEquals(1_500L, price(mioLuna, "phone-photo", "2023-01-01", memory = false))
        assertEquals(0L, price(rinaLuna, "phone-photo", "2023-01-01", memory = false))

        // Archiving a member or a group keeps their records but hides their memberships.
        assertTrue(store.deleteMember("sora"))
        assertTrue(store.deleteGroups(setOf("luna")))
        val archived = LedgerStore(app).document
        assertEquals(true, archived.members.first { it.id == "sora" }.isArchived)
        assertEquals(true, archived.groups.first { it.id == "luna" }.isArchived)
        // Only mio-prism remains active, because archiving hides every membership of sora and of
        // luna.
        assertEquals(listOf("mio-prism"), archived.activeMemberships.map { it.id })
        assertEquals(7, archived.records.size)
        // A record for the archived luna group is refused.
        assertFalse(store.saveRecord(april.copy(id = "new-luna")))
    }
}
