/*
 * Saves four agenda entries that straddle Tokyo and Los Angeles time and checks that a second
 * AgendaStore reads back an equal document. It then asks AgendaCore.entries which entries fall on
 * each of three dates and in what order. Finally it asks agendaTransfers which pair of entries is
 * a transfer and how many seconds lie between them.
 */
package com.gallanex.kit.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.core.AgendaCore
import com.gallanex.kit.core.AgendaEntry
import com.gallanex.kit.core.AgendaFlight
import com.gallanex.kit.core.AgendaKind
import com.gallanex.kit.core.AgendaPlace
import com.gallanex.kit.core.agendaTransfers
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AgendaDayJobTest {
    @Test
    fun entriesOfADayAcrossTimeZonesAndTheTransfersBetweenThem() {
        // The store comes from the Robolectric application, so entries saved here reach the same
        // files a new AgendaStore(app) reads.
        val app = kitApp()
        val store = app.agendaStore
        fun at(text: String) = Instant.parse(text)
        val tokyo = "Asia/Tokyo"
        val la = "America/Los_Angeles"
        // 23:00-01:00 in Tokyo, then a flight leaving Tokyo on 05-02 that changes in Seoul and lands in LA on the evening of 05-01.
        val lax = AgendaPlace("LAX")
        val live = AgendaEntry(id = "live", title = "Live", startsAt = at("2024-05-01T14:00:00Z"), endsAt = at("2024-05-01T16:00:00Z"), timeZone = tokyo)
        // Locally the flight leaves Tokyo at 02:00 on 05-02, lands in Seoul at 04:30 and leaves at
        // 06:00. It reaches LA (UTC-7 in May) at 20:00 on 05-01, so it falls on both dates even
        // though its own timeZone is Tokyo.
        val flight = AgendaEntry(
            id = "flight", title = "To LA", kind = AgendaKind.flight, startsAt = at("2024-05-01T17:00:00Z"), endsAt = at("2024-05-02T03:00:00Z"), timeZone = tokyo,
            flights = listOf(
                AgendaFlight(number = "GX1", departureAt = at("2024-05-01T17:00:00Z"), arrivalAt = at("2024-05-01T19:30:00Z"), departureTimeZone = tokyo, arrivalTimeZone = "Asia/Seoul", arrivalLocation = AgendaPlace("ICN")),
                AgendaFlight(number = "GX2", departureAt = at("2024-05-01T21:00:00Z"), arrivalAt = at("2024-05-02T03:00:00Z"), departureTimeZone = "Asia/Seoul", arrivalTimeZone = la, arrivalLocation = lax),
            ),
        )
        // In LA time the stay runs from 22:00 on 05-01 to 11:00 on 05-03, so it touches all three
        // dates.
        val hotel = AgendaEntry(id = "hotel", title = "Hotel", kind = AgendaKind.hotel, startsAt = at("2024-05-02T05:00:00Z"), endsAt = at("2024-05-03T18:00:00Z"), timeZone = la)
        // This runs midnight to midnight in Tokyo, so the all-day trip shows only on 05-02.
        val trip = AgendaEntry(id = "trip", title = "Trip", startsAt = at("2024-05-01T15:00:00Z"), endsAt = at("2024-05-02T15:00:00Z"), timeZone = tokyo, isAllDay = true)
        listOf(live, flight, hotel, trip).forEach { assertTrue(store.upsert(it)) }
        val document = AgendaStore(app).document
        // Reloading from disk must give the same document, so all four upserts were written out.
        assertEquals(store.document, document)

        fun day(text: String) = AgendaCore.entries(text, document).map { it.id }
        // The expected orders match local start times with the all-day entry first: hotel 22:00,
        // live 23:00, then the flight at 02:00 the next local day.
        assertEquals(listOf("hotel", "live", "flight"), day("2024-05-01"))
        assertEquals(listOf("trip", "hotel", "live", "flight"), day("2024-05-02"))
        assertEquals(listOf("hotel"), day("2024-05-03"))

        // All-day entries take no part in transfers; a hotel's stay is not a transfer.
        val first = agendaTransfers("2024-05-01", document).single()
        // The flight lands at 03:00Z and the hotel starts at 05:00Z, 7200 seconds apart.
        // availableSeconds prints as a Double, and origin is the flight's last arrival place.
        assertEquals(listOf("flight", "hotel", "7200.0", lax), listOf(first.from.id, first.to.id, first.availableSeconds.toString(), first.origin))
        val second = agendaTransfers("2024-05-02", document).single()
        // Live ends at 16:00Z and the flight leaves at 17:00Z, one hour apart.
        assertEquals(listOf("live", "flight", "3600.0"), listOf(second.from.id, second.to.id, second.availableSeconds.toString()))
    }
}
