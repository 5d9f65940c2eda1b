/*
 * Turns agenda entries into display text, icons, calendar grids and geocoded search results, and
 * hands entries off to map, route, flight and calendar apps. Display helpers read each entry's
 * kind, flight legs and zone, formatting instants through KitDate in that zone. The open helpers
 * build geo or web URIs from coordinates when both are present, otherwise from name and address
 * text. Calendar insertion reuses the location and description helpers for its extras. City and
 * place searches run the platform Geocoder on the IO dispatcher and must be called from a
 * coroutine.
 */
package com.gallanex.kit.ui.agenda

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.net.Uri
import android.provider.CalendarContract
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.ui.graphics.vector.ImageVector
import com.gallanex.kit.core.AgendaCity
import com.gallanex.kit.core.AgendaCore
import com.gallanex.kit.core.AgendaEntry
import com.gallanex.kit.core.AgendaKind
import com.gallanex.kit.core.AgendaPlace
import com.gallanex.kit.core.AgendaTransfer
import com.gallanex.kit.core.LedgerDates
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.theme.KitDate
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.TextStyle
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The text key is built from the kind's raw value, so each kind needs a matching
 * "agenda.kind.<raw>" entry in L10n.
 */
internal fun AgendaKind.displayName(): String = L10n.text("agenda.kind.$raw")

/**
 * The when has no else branch, so every kind must map to an icon here for this to compile.
 */
internal fun AgendaKind.symbol(): ImageVector = when (this) {
    AgendaKind.live -> Icons.Filled.GraphicEq
    AgendaKind.flight -> Icons.Filled.Flight
    AgendaKind.hotel -> Icons.Filled.Hotel
    AgendaKind.restaurant -> Icons.Filled.Restaurant
    AgendaKind.other -> Icons.Filled.Place
}

/**
 * All-day entries show only a localized label, and flights try a per-zone range before the generic
 * one.
 */
internal fun AgendaEntry.timeRangeText(): String {
    if (isAllDay) {
        return L10n.text("agenda.allDay")
    }

    if (kind == AgendaKind.flight) {
        // The range runs from the first leg's departure to the last leg's arrival.
        val departure = flights.firstOrNull()
        val arrival = flights.lastOrNull()
        val departureAt = departure?.departureAt
        val arrivalAt = arrival?.arrivalAt
        // A null from zoneOrNull counts as a missing zone and sends the flight down the
        // single-zone path below.
        val departureZoneId = AgendaCore.zoneOrNull(departure?.departureTimeZone)
        val arrivalZoneId = AgendaCore.zoneOrNull(arrival?.arrivalTimeZone)
        // If either time or zone is missing or unparseable, this falls through to the entry's own
        // start and end in its single zone.
        if (departureAt != null && arrivalAt != null && departureZoneId != null && arrivalZoneId != null) {
            val departureText = KitDate.string(
                date = departureAt,
                pattern = "MM.dd HH:mm",
                zone = departureZoneId,
            )
            val arrivalText = KitDate.string(
                date = arrivalAt,
                pattern = "MM.dd HH:mm",
                zone = arrivalZoneId,
            )
            // Each endpoint carries its own zone id, e.g. "03.14 09:30 · Asia/Seoul → 03.14 18:10
            // · Europe/Paris", so a trip across zones reads in local times at both ends.
            return "$departureText · ${departureZoneId.id} → $arrivalText · ${arrivalZoneId.id}"
        }
    }

    // Here both endpoints are formatted in the entry's single zone, timeZoneValue.
    val start = KitDate.string(
        date = startsAt,
        pattern = "MM.dd HH:mm",
        zone = timeZoneValue,
    )
    val end = KitDate.string(
        date = endsAt,
        pattern = "MM.dd HH:mm",
        zone = timeZoneValue,
    )
    return "$start – $end"
}

internal fun AgendaEntry.dateRangeText(): String {
    // When dateRange yields null, only the start date is shown; equal endpoints collapse to a
    // single date.
    val range = AgendaCore.dateRange(this)
        ?: return LedgerDates.string(startsAt, timeZoneValue)
    return if (range.first == range.second) {
        range.first
    } else {
        "${range.first} – ${range.second}"
    }
}

internal fun AgendaEntry.startDay(): LocalDate = startsAt.atZone(timeZoneValue).toLocalDate()

/**
 * An all-day end is exclusive and falls on midnight after the last day. Stepping back one
 * nanosecond lands on the last included day, so an event ending at 00:00 on the 6th displays as
 * ending on the 5th.
 */
internal fun AgendaEntry.endDisplayDay(): LocalDate = if (isAllDay) {
    endsAt.minusNanos(1L).atZone(timeZoneValue).toLocalDate()
} else {
    endsAt.atZone(timeZoneValue).toLocalDate()
}

internal fun AgendaEntry.startText(): String = if (isAllDay) {
    KitDate.string(startsAt, "yyyy.MM.dd", timeZoneValue)
} else {
    KitDate.string(startsAt, "yyyy.MM.dd HH:mm", timeZoneValue)
}

internal fun AgendaEntry.endText(): String = if (isAllDay) {
    // This uses the inclusive last day from endDisplayDay rather than the raw exclusive end. A
    // LocalDate needs no zone.
    KitDate.string(endDisplayDay(), "yyyy.MM.dd")
} else {
    KitDate.string(endsAt, "yyyy.MM.dd HH:mm", timeZoneValue)
}

/**
 * Flights use the first leg's departure location and other kinds use the entry's location. Empty
 * parts are dropped before joining.
 */
internal fun AgendaEntry.locationDescription(): String {
    val place = if (kind == AgendaKind.flight) flights.firstOrNull()?.departureLocation else location
    if (place != null) {
        return listOf(place.name, place.address)
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
    }

    // With no place, city name and venue are joined instead, and the result is empty if both are
    // empty.
    return listOf(city?.name.orEmpty(), venue)
        .filter { it.isNotEmpty() }
        .joinToString(" · ")
}

/**
 * Notes come first, then one line per flight leg. A newline is added before a leg only when
 * something is already written.
 */
internal fun AgendaEntry.flightDescription(): String {
    val output = StringBuilder()
    if (notes.isNotEmpty()) {
        output.append(notes)
    }
    for (flight in flights) {
        if (output.isNotEmpty()) {
            output.append('\n')
        }
        // Null fields are dropped by listOfNotNull and empty strings by the filter.
        val line = listOfNotNull(
            flight.airline,
            flight.number,
            flight.departureAirport,
            flight.arrivalAirport,
        ).filter { it.isNotEmpty() }
        output.append(line.joinToString(" · "))
    }
    return output.toString()
}

internal fun openMap(context: Context, place: AgendaPlace) {
    val coordinate = if (place.latitude != null && place.longitude != null) {
        "${place.latitude},${place.longitude}"
    } else {
        null
    }
    // With coordinates, the geo URI centers on them and labels the pin with the place name, e.g.
    // "geo:37.5,127.0?q=37.5,127.0(Name)". Without them, "geo:0,0?q=" asks the map app to search
    // the text.
    val uri = if (coordinate != null) {
        Uri.parse("geo:$coordinate?q=$coordinate(${Uri.encode(place.name)})")
    } else {
        val query = listOf(place.name, place.address)
            .filter { it.isNotEmpty() }
            .joinToString(" ")
        Uri.parse("geo:0,0?q=${Uri.encode(query)}")
    }
    val fallback = listOf(place.name, place.address)
        .filter { it.isNotEmpty() }
        .joinToString(" ")
    startMap(context, uri, fallback)
}

internal fun openMap(context: Context, city: AgendaCity, venue: String) {
    val coordinate = if (city.latitude != null && city.longitude != null) {
        "${city.latitude},${city.longitude}"
    } else {
        null
    }
    val query = listOf(city.name, venue)
        .filter { it.isNotEmpty() }
        .joinToString(" ")
    // Coordinates are used only when venue is empty. Otherwise the venue is searched as text
    // together with the city name.
    val uri = if (coordinate != null && venue.isEmpty()) {
        Uri.parse("geo:$coordinate?q=$coordinate(${Uri.encode(city.name)})")
    } else {
        Uri.parse("geo:0,0?q=${Uri.encode(query)}")
    }
    startMap(context, uri, query)
}

// Opens a map app, falling back to the web search when none is installed.
private fun startMap(context: Context, uri: Uri, fallbackQuery: String) {
    // ActivityNotFoundException means no installed app handles the geo URI. The browser attempt is
    // wrapped in runCatching, so a second failure is swallowed.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (_: ActivityNotFoundException) {
        runCatching {
            val browserUri = Uri.parse(
                "https://www.google.com/maps/search/?api=1&query=${Uri.encode(fallbackQuery)}",
            )
            context.startActivity(Intent(Intent.ACTION_VIEW, browserUri))
        }
    }
}

/**
 * The call returns without doing anything if either transfer endpoint is null.
 */
internal fun openRoute(context: Context, transfer: AgendaTransfer, mode: AgendaTravelMode) {
    val origin = transfer.origin ?: return
    val destination = transfer.destination ?: return
    // Each endpoint is written as "lat,lng" when both coordinates exist, otherwise as its name and
    // address text.
    val originText = if (origin.latitude != null && origin.longitude != null) {
        "${origin.latitude},${origin.longitude}"
    } else {
        listOf(origin.name, origin.address).filter { it.isNotEmpty() }.joinToString(" ")
    }
    val destinationText = if (destination.latitude != null && destination.longitude != null) {
        "${destination.latitude},${destination.longitude}"
    } else {
        listOf(destination.name, destination.address).filter { it.isNotEmpty() }.joinToString(" ")
    }
    val uri = "https://www.google.com/maps/dir/?api=1" +
        "&origin=${Uri.encode(originText)}" +
        "&destination=${Uri.encode(destinationText)}" +
        "&travelmode=${mode.travelMode}"
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) }
}

internal fun openFlight(context: Context, number: String) {
    // A blank or whitespace-only number opens nothing.
    val query = number.trim().takeIf { it.isNotEmpty() } ?: return
    val uri = "https://www.google.com/travel/flights?q=${Uri.encode(query)}"
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) }
}

/**
 * Returns true once the insert activity starts and false only when no app handles the insert.
 */
internal fun addToCalendar(context: Context, entry: AgendaEntry): Boolean {
    val intent = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
    val zoneId = entry.timeZoneValue
    // All-day events are passed as UTC midnight of their local dates.
    val beginTime = if (entry.isAllDay) {
        entry.startsAt.atZone(zoneId).toLocalDate()
            .atStartOfDay(ZoneId.of("UTC"))
            .toInstant()
            .toEpochMilli()
    } else {
        entry.startsAt.toEpochMilli()
    }
    // The end takes the raw endsAt date, not endDisplayDay, so it stays exclusive. A one-day entry
    // yields begin and end exactly 86,400,000 ms apart.
    val endTime = if (entry.isAllDay) {
        entry.endsAt.atZone(zoneId).toLocalDate()
            .atStartOfDay(ZoneId.of("UTC"))
            .toInstant()
            .toEpochMilli()
    } else {
        entry.endsAt.toEpochMilli()
    }
    intent.putExtra(CalendarContract.Events.TITLE, entry.title)
    intent.putExtra(CalendarContract.Events.DESCRIPTION, entry.flightDescription())
    intent.putExtra(CalendarContract.Events.EVENT_LOCATION, entry.locationDescription())
    intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, entry.isAllDay)
    // The raw zone string is passed as stored, while the times above are computed from
    // timeZoneValue.
    intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, entry.timeZone)
    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)
    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)

    return try {
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}

/**
 * Example: "America/New_York" becomes "America/New York".
 */
internal fun zoneText(identifier: String): String = identifier.replace('_', ' ')

/**
 * Unknown or unparseable identifiers fall back to the device's default zone.
 */
internal fun zoneIdOf(identifier: String): ZoneId = AgendaCore.zoneOrNull(identifier) ?: ZoneId.systemDefault()

internal fun instantText(
    value: Instant,
    zone: ZoneId,
    pattern: String = "MM.dd HH:mm",
): String {
    val time = KitDate.string(
        date = value,
        pattern = pattern,
        zone = zone,
    )
    // The zone id is appended, e.g. "03.14 09:30 · Asia/Seoul".
    return "$time · ${zone.id}"
}

/**
 * The first weekday depends on the locale, e.g. Sunday for Locale.US and Monday for many European
 * locales.
 */
internal fun agendaWeekStart(locale: Locale): DayOfWeek = WeekFields.of(locale).firstDayOfWeek

// Six full weeks, starting on the locale's first weekday on or before the 1st.
internal fun monthDays(month: YearMonth, locale: Locale): List<LocalDate> {
    val first = month.atDay(1)
    // The grid always has 42 cells. A 31-day month starting on the last weekday needs 6 leading
    // cells plus 31, or 37, so six rows always fit.
    val start = first.with(TemporalAdjusters.previousOrSame(agendaWeekStart(locale)))
    return (0L..41L).map { start.plusDays(it) }
}

internal fun weekdayLabels(locale: Locale): List<String> {
    val firstDay = agendaWeekStart(locale)
    // DayOfWeek.plus wraps around, so a Sunday start yields Sunday through Saturday, in the same
    // order as monthDays columns.
    return (0L..6L).map { offset ->
        firstDay.plus(offset).getDisplayName(TextStyle.SHORT, locale)
    }
}

internal suspend fun searchCities(
    context: Context,
    query: String,
): List<AgendaCity> = withContext(Dispatchers.IO) {
    // Without a Geocoder this throws IllegalStateException with a localized message, and the
    // caller must catch it.
    if (!Geocoder.isPresent()) {
        error(L10n.text("agenda.error.city"))
    }

    // Geocoder lookups block, which is why this runs on Dispatchers.IO. Up to 8 results are
    // requested, and a null list becomes empty.
    val locations = Geocoder(context, L10n.currentLocale())
        .getFromLocationName(query, 8)
        .orEmpty()

    locations.mapNotNull { location ->
        val name = location.locality
            ?: location.subAdminArea
            ?: location.adminArea
            ?: location.featureName
            ?: location.getAddressLine(0)
        // Results with a blank name or at exactly 0,0 are dropped.
        if (name.isNullOrBlank() || (location.latitude == 0.0 && location.longitude == 0.0)) {
            return@mapNotNull null
        }

        AgendaCity(
            name = name,
            country = location.countryName,
            latitude = location.latitude,
            longitude = location.longitude,
        )
    }.distinctBy { Triple(it.name, it.latitude, it.longitude) }
}

internal suspend fun searchPlaces(
    context: Context,
    query: String,
): List<AgendaPlace> = withContext(Dispatchers.IO) {
    if (!Geocoder.isPresent()) {
        error(L10n.text("agenda.error.location"))
    }

    val locations = Geocoder(context, L10n.currentLocale())
        .getFromLocationName(query, 8)
        .orEmpty()

    // Places prefer the feature name over the street and locality, unlike cities, which start from
    // the locality.
    locations.mapNotNull { location ->
        val name = location.featureName
            ?: location.thoroughfare
            ?: location.locality
            ?: location.getAddressLine(0)
        if (name.isNullOrBlank() || (location.latitude == 0.0 && location.longitude == 0.0)) {
            return@mapNotNull null
        }

        // maxAddressLineIndex is -1 when there are no lines, which gives an empty range and an
        // empty address.
        val lines = (0..location.maxAddressLineIndex).mapNotNull(location::getAddressLine)
        AgendaPlace(
            name = name,
            address = lines.joinToString(", "),
            latitude = location.latitude,
            longitude = location.longitude,
        )
    }.distinctBy { Triple(it.name, it.latitude, it.longitude) }
}
