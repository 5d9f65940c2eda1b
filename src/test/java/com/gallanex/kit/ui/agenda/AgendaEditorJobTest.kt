/*
 * Robolectric UI tests drive the agenda editor through MainActivity and then read the store with
 * saved(), or the agenda.json file, to check what was kept. City, place and time-zone pickers are
 * filled through pick, which types a query and taps the matching result. In one test HeldGeocoder
 * shadows the platform Geocoder, so a name search can be held open while more text is typed.
 * Within each test the steps depend on order, because every tap acts on the sheet the previous
 * step opened.
 */
package com.gallanex.kit.ui.agenda

import android.location.Address
import android.location.Geocoder
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.MainActivity
import com.gallanex.kit.core.AgendaEntry
import com.gallanex.kit.core.AgendaKind
import com.gallanex.kit.data.kitFile
import com.gallanex.kit.stubs.ShadowKitGeocoder
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Plans of every kind are added, edited and deleted through the editor and the detail sheet. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h2400dp")
class AgendaEditorJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val day = LocalDate.now()

    @Test
    fun addsEachKindWithSearchedCityPlaceAndZone() {
        rule.openAgenda()
        // Only this plan gets a city, place and zone; the two plans that follow keep what the
        // editor opens with.
        rule.startPlan(AgendaKind.live.displayName(), "Arena night")
        rule.pick(rule.onNodeWithText(text("agenda.city.search")), "Sapporo", "Sapporo")
        rule.pick(rule.onNodeWithText(text("agenda.place")), "Budokan", "Nippon Budokan")
        rule.pick(rule.onNodeWithText(text("agenda.timeZone")), "Tokyo", "Asia/Tokyo")
        rule.scrollTap(text("agenda.save"))
        // Each kind's raw name serves as its title, so the three saved plans are told apart by
        // kind.
        for (kind in listOf(AgendaKind.restaurant, AgendaKind.other)) {
            rule.startPlan(kind.displayName(), kind.raw)
            rule.scrollTap(text("agenda.save"))
        }

        val live = saved().single { it.title == "Arena night" }
        assertEquals(listOf("Sapporo", "Japan", "Nippon Budokan", "Asia/Tokyo"), listOf(live.city?.name, live.city?.country, live.location?.name, live.timeZone))
        // The start time was left as the editor opened it, so this checks that it reads as 12:00
        // today in the picked zone, Asia/Tokyo, rather than the device zone.
        assertEquals(day.atTime(12, 0).atZone(ZoneId.of("Asia/Tokyo")).toInstant(), live.startsAt)
        assertEquals(listOf(AgendaKind.live, AgendaKind.restaurant, AgendaKind.other), saved().map { it.kind })
        // The place name must reach the file on disk, not only the in-memory document.
        assertTrue(kitFile("agenda.json").readText().contains("Nippon Budokan"))
        rule.onNodeWithText("Arena night").assertExists()
    }

    @Test
    fun addsAFlightWithTwoLegsAcrossZonesAndAnAllDayHotel() {
        rule.openAgenda()
        rule.startPlan(AgendaKind.flight.displayName(), "To London")
        // Three legs are added and the third is removed, which leaves two and exercises the remove
        // button as well.
        repeat(3) { rule.scrollTap(text("agenda.flight.add")) }
        rule.onAllNodesWithText(text("agenda.flight.remove"))[2].performScrollTo().performClick()
        // All legs share the same field labels, so [leg] selects that leg's field in screen order.
        fun field(key: String, leg: Int, value: String) =
            rule.onAllNodes(hasSetTextAction() and hasText(text(key)))[leg].performTextInput(value)
        fun zone(key: String, leg: Int, query: String, zone: String) =
            rule.pick(rule.onAllNodesWithText(text(key))[leg], query, zone)
        field("agenda.flight.number", 0, "GX1")
        field("agenda.flight.number", 1, "GX2")
        // Times are typed as date then HH:mm, and each is read in the zone picked for that side of
        // the leg.
        field("agenda.flight.departure", 0, "$day 09:00")
        field("agenda.flight.arrival", 0, "$day 11:30")
        field("agenda.flight.departure", 1, "$day 13:00")
        field("agenda.flight.arrival", 1, "$day 20:00")
        zone("agenda.flight.departureZone", 0, "Tokyo", "Asia/Tokyo")
        zone("agenda.flight.arrivalZone", 0, "Taipei", "Asia/Taipei")
        zone("agenda.flight.departureZone", 1, "Taipei", "Asia/Taipei")
        zone("agenda.flight.arrivalZone", 1, "London", "Europe/London")
        rule.pick(rule.onAllNodesWithText(text("agenda.flight.departurePlace"))[0], "Haneda", "Haneda Airport")
        rule.pick(rule.onAllNodesWithText(text("agenda.flight.arrivalPlace"))[1], "Heathrow", "Heathrow Airport")
        rule.scrollTap(text("agenda.save"))

        rule.startPlan(AgendaKind.hotel.displayName(), "Harbor Hotel")
        // onNode fails unless exactly one toggleable node is on screen; turning it on makes the
        // plan all-day, so the end field takes a bare date.
        rule.onNode(isToggleable()).performClick()
        rule.type(text("agenda.ends"), "${day.plusDays(1)}")
        rule.scrollTap(text("agenda.save"))

        val legs = saved().single { it.kind == AgendaKind.flight }.flights
        assertEquals(listOf("GX1", "GX2"), legs.map { it.number })
        assertEquals(listOf("Asia/Tokyo", "Asia/Taipei", "Asia/Taipei", "Europe/London"), legs.flatMap { listOf(it.departureTimeZone, it.arrivalTimeZone) })
        // 11:30 is read in Asia/Taipei, the arrival zone of leg 0, not in the departure zone.
        assertEquals(day.atTime(11, 30).atZone(ZoneId.of("Asia/Taipei")).toInstant(), legs[0].arrivalAt)
        assertEquals("Haneda Airport", legs[0].departureLocation?.name)
        val hotel = saved().single { it.kind == AgendaKind.hotel }
        val zone = hotel.timeZoneValue
        // The all-day span runs from the start of the first day to the start of the day after the
        // typed end: an end of tomorrow stores midnight two days on, in the hotel's own zone.
        assertEquals(listOf(day.atStartOfDay(zone).toInstant(), day.plusDays(2).atStartOfDay(zone).toInstant()), listOf(hotel.startsAt, hotel.endsAt))
        rule.onNodeWithText("GX1 · GX2").assertExists()
        val md = day.format(DateTimeFormatter.ofPattern("MM.dd"))
        // The card joins the first leg's departure and the last leg's arrival, each shown with its
        // own zone.
        rule.onNodeWithText("$md 09:00 · Asia/Tokyo → $md 20:00 · Europe/London").assertExists()
        rule.onNodeWithText("Haneda Airport → Heathrow Airport").assertExists()
        rule.onNodeWithText(text("agenda.allDay")).assertExists()
    }

    /**
     * Each search types a query that the geocoder holds, waits until the query is blocked, types
     * one more letter and then releases the held call. The held answer therefore arrives after a
     * newer search has started. The test checks that no text containing "left the composition"
     * appears and that the answer for the longer query can still be picked.
     */
    @Test
    @Config(shadows = [HeldGeocoder::class])
    fun typingOnWhileASearchRunsLeavesNoErrorBesideTheNewAnswer() {
        rule.openAgenda()
        rule.startPlan(AgendaKind.live.displayName(), "Arena night")
        fun search(row: String, held: String, more: String, result: String) {
            HeldGeocoder.hold(held)
            rule.onNodeWithText(text(row)).performScrollTo().performClick()
            rule.onAllNodes(hasSetTextAction()).onLast().performTextInput(held)
            // entered reaching zero means the held query is now blocked inside the geocoder.
            rule.waitUntil(5_000) { HeldGeocoder.entered.count == 0L }
            rule.onAllNodes(hasSetTextAction()).onLast().performTextInput(more)
            rule.waitForIdle()
            // The release comes only after the extra letter is typed, so the stale answer lands
            // after the newer search.
            HeldGeocoder.release.countDown()
            HeldGeocoder.answered.await(5, TimeUnit.SECONDS)
            val match = hasText(result) and hasClickAction() and !hasSetTextAction()
            // A match must be clickable and must not be the search field, which also shows typed
            // text.
            rule.waitUntil(5_000) { rule.onAllNodes(match).fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodesWithText("left the composition", substring = true).assertCountEquals(0)
            rule.onAllNodes(match).onLast().performClick()
        }
        search("agenda.city.search", "Sap", "p", "Sapporo")
        search("agenda.place", "Bud", "o", "Nippon Budokan")
    }

    @Test
    fun editsAndDeletesAPlanFromItsDetails() {
        // One seeded plan, so the title after editing can be checked as the whole store.
        seed(AgendaEntry(title = "Dinner", kind = AgendaKind.restaurant, startsAt = at(day, "19:00"), endsAt = at(day, "21:00")))
        rule.openAgenda()
        rule.tap("Dinner")
        rule.tap(text("agenda.edit"))
        rule.type(text("agenda.name"), "Late dinner")
        rule.scrollTap(text("agenda.save"))
        assertEquals(listOf("Late dinner"), saved().map { it.title })

        rule.tap("Late dinner")
        rule.tap(text("agenda.delete"))
        // The first tap opens a confirmation, and last picks the newest node with the same label,
        // which is the confirm button.
        rule.last(text("agenda.delete")).performClick()
        assertEquals(emptyList<AgendaEntry>(), saved())
        rule.onNodeWithText(text("agenda.empty")).assertExists()
    }

    @Test
    fun emptyTitleAndEndBeforeStartShowTheirErrorAndSaveNothing() {
        rule.openAgenda()
        // An empty title skips typing, so the name field is still blank at the first save.
        rule.startPlan(AgendaKind.live.displayName(), "")
        rule.scrollTap(text("agenda.save"))
        rule.onNodeWithText(text("agenda.error.title")).assertExists()

        rule.type(text("agenda.name"), "Backwards")
        // An end of 11:00 today comes before the noon start, so saving shows the range error.
        rule.type(text("agenda.ends"), "$day 11:00")
        rule.scrollTap(text("agenda.save"))
        rule.onNodeWithText(text("agenda.error.range")).assertExists()
        // 25:00 is not a valid hour, so saving gives the time-format error instead of the range
        // error.
        rule.type(text("agenda.ends"), "$day 25:00")
        rule.scrollTap(text("agenda.save"))
        rule.onNodeWithText(text("agenda.error.editorTime")).assertExists()
        // None of the three refused saves wrote an entry.
        assertEquals(emptyList<AgendaEntry>(), saved())
    }
}

/** A geocoder whose answer to [held] waits until the test lets it go, as a slow network's would. */
@Implements(Geocoder::class)
class HeldGeocoder : ShadowKitGeocoder() {
    /**
     * Only a name equal to held blocks. It signals entered and waits up to five seconds for
     * release, then answers through ShadowKitGeocoder and counts down answered so the test can
     * wait for that reply.
     */
    @Implementation
    override fun getFromLocationName(locationName: String, maxResults: Int): List<Address> {
        if (locationName == held) {
            entered.countDown()
            release.await(5, TimeUnit.SECONDS)
        }
        return super.getFromLocationName(locationName, maxResults).also { if (locationName == held) answered.countDown() }
    }

    /**
     * Static, so the test can reach state used by whatever shadow instance Robolectric creates;
     * volatile, so a geocoder call on another thread sees the latches the test swaps in.
     */
    companion object {
        @Volatile var held = ""
        @Volatile var entered = CountDownLatch(1)
        @Volatile var release = CountDownLatch(1)
        @Volatile var answered = CountDownLatch(1)

        /**
         * New latches are made before held is set, so a call that matches the new query never
         * counts down an old latch.
         */
        fun hold(query: String) {
            entered = CountDownLatch(1)
            release = CountDownLatch(1)
            answered = CountDownLatch(1)
            held = query
        }
    }
}
