/*
 * Seeds three located plans today. Lunch ends 30 minutes before Matinee starts, while Signing
 * starts at 12:00, before Matinee ends at 12:30. The agenda puts a card between each pair of
 * consecutive plans: the first shows the 30-minute gap and the second the overlap. After the
 * walking chip is picked, the first card's maps button launches a directions URL from Lunch's
 * place to Matinee's with walking as the travel mode.
 */
package com.gallanex.kit.ui.agenda

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.MainActivity
import com.gallanex.kit.core.AgendaEntry
import com.gallanex.kit.core.AgendaKind
import com.gallanex.kit.core.AgendaPlace
import com.gallanex.kit.i18n.L10n
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Between two timed plans of a day a card shows the gap or the overlap; the mode chip shapes the route. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h2400dp")
class AgendaTransferJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val day = LocalDate.now()

    @Test
    fun transferCardsShowGapAndOverlapAndTheModeShapesTheRoute() {
        // A place with only a name and coordinates, which is all the route needs.
        fun place(name: String, lat: Double, lon: Double) = AgendaPlace(name, latitude = lat, longitude = lon)
        seed(
            AgendaEntry(title = "Lunch", kind = AgendaKind.restaurant, startsAt = at(day, "10:00"), endsAt = at(day, "11:00"), location = place("Tokyo Dome", 35.7056, 139.7519)),
            AgendaEntry(title = "Matinee", startsAt = at(day, "11:30"), endsAt = at(day, "12:30"), location = place("Nippon Budokan", 35.6933, 139.7498)),
            AgendaEntry(title = "Signing", startsAt = at(day, "12:00"), endsAt = at(day, "13:00"), location = place("Haneda Airport", 35.5494, 139.7798)),
        )
        rule.openAgenda()
        rule.onNodeWithText("Lunch → Matinee").assertExists()
        rule.onNodeWithText(L10n.format("agenda.travel.gapMinutes", 30)).assertExists()
        rule.onNodeWithText("Matinee → Signing").assertExists()
        rule.onNodeWithText(text("agenda.travel.overlap")).assertExists()

        rule.tap(text("agenda.travel.walking"))
        // Index 0 is the card between Lunch and Matinee, the first on screen.
        rule.onAllNodesWithText(text("agenda.travel.openMaps"))[0].performClick()
        // Each origin and destination is latitude and longitude joined by a comma, percent-encoded
        // as %2C.
        assertEquals(
            "https://www.google.com/maps/dir/?api=1&origin=35.7056%2C139.7519&destination=35.6933%2C139.7498&travelmode=walking",
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity.data.toString(),
        )
    }
}
