/*
 * Robolectric UI test that seeds one flight plan for today, opens its detail sheet from the agenda
 * and checks the intents its buttons launch. Each launching tap is recorded by the shadow
 * application, and sent() takes the next recorded intent, so the asserts must follow the taps in
 * the same order. Every expected value comes from the seeded entry. The calendar description joins
 * the notes with the leg's fields, the map URI repeats the city's coordinates, and the flight link
 * carries the leg number.
 */
package com.gallanex.kit.ui.agenda

import android.app.Application
import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.MainActivity
import com.gallanex.kit.core.AgendaCity
import com.gallanex.kit.core.AgendaEntry
import com.gallanex.kit.core.AgendaFlight
import com.gallanex.kit.core.AgendaKind
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The detail sheet shows a plan and sends the calendar, map and flight intents. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h2400dp")
class AgendaDetailJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Today, so the seeded plan falls on the day the agenda opens on.
     */
    private val day = LocalDate.now()
    /**
     * Each call consumes one recorded intent, so calls must pair one-to-one with the taps that
     * launch activities.
     */
    private fun sent(): Intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity

    @Test
    fun detailsSendCalendarMapAndFlightIntents() {
        seed(
            AgendaEntry(
                title = "Flight home", kind = AgendaKind.flight, startsAt = at(day, "09:00"), endsAt = at(day, "12:00"),
                city = AgendaCity("Tokyo", "Japan", 35.6764, 139.65), notes = "Window seat",
                flights = listOf(AgendaFlight(number = "GX1", airline = "Gallanex Air", departureAirport = "HND", arrivalAirport = "CTS")),
            ),
        )
        rule.openAgenda()
        rule.tap("Flight home")
        rule.onNodeWithText("Tokyo · Japan").assertExists()
        rule.onNodeWithText("Window seat").assertExists()

        rule.tap(text("agenda.calendar.add"))
        val calendar = sent()
        // The description is the notes, a newline, then airline, number, departure and arrival
        // airports joined by " · ".
        assertEquals(listOf(Intent.ACTION_INSERT, "Flight home", "Window seat\nGallanex Air · GX1 · HND · CTS"),
            listOf(calendar.action, calendar.getStringExtra(CalendarContract.Events.TITLE), calendar.getStringExtra(CalendarContract.Events.DESCRIPTION)))
        rule.tap(text("agenda.city.map"))
        // The coordinates appear twice, once as the point and once in the query, with the city
        // name as the label.
        assertEquals("geo:35.6764,139.65?q=35.6764,139.65(Tokyo)", sent().data.toString())
        // onAllNodesWithText matches exact text, and last takes the final node reading GX1, so
        // more than one match does not fail the lookup.
        rule.last("GX1").performClick()
        assertEquals("https://www.google.com/travel/flights?q=GX1", sent().data.toString())
    }
}
