/*
 * Provides three picker sheets, for cities, places and time zones, each built as a KitSheet with
 * the shared SearchField above a LazyColumn of rows. The city and place pickers keep the query,
 * results, a busy flag and an error in remembered state. A LaunchedEffect keyed on the query waits
 * 450 ms and then calls searchCities or searchPlaces. The time zone picker needs no effect: it
 * filters the platform's zone ids in memory. In all three, the rows come from helper functions
 * that receive the current list and the callbacks.
 */
package com.gallanex.kit.ui.agenda

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.AgendaCity
import com.gallanex.kit.core.AgendaPlace
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.KitSheet
import com.gallanex.kit.ui.theme.kitPalette
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Stateless: the caller owns the text, so every keystroke goes through onValueChange and comes
 * back as the next value. Transparent container and indicator colors let only the Row's surface
 * color and 14 dp rounded corners show.
 */
@Composable
private fun SearchField(value: String, placeholder: String, onValueChange: (String) -> Unit) {
    val palette = kitPalette()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.surface, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            tint = palette.muted,
            modifier = Modifier.size(16.dp),
        )
        // weight(1f) gives the text field all the Row width left after the 16 dp icon and the
        // padding.
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(color = palette.ink, fontSize = 14.sp),
            placeholder = { Text(placeholder, color = palette.muted, fontSize = 13.sp) },
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
    }
}

/** Search-as-you-type city search. */
@Composable
fun AgendaCityPicker(onSelect: (AgendaCity) -> Unit, onClose: () -> Unit) {
    val palette = kitPalette()
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<AgendaCity>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on query, so any change cancels the running block, whether it is still in the delay or
    // inside the search, and starts a fresh one. Typing "Ro" and then "Rom" within 450 ms cancels
    // "Ro" during its delay, so only "Rom" is searched.
    LaunchedEffect(query) {
        // Results and error are cleared on every change, before the debounce ends, so rows from
        // the previous query never sit under new text. A blank query leaves the list empty.
        results = emptyList()
        error = null
        // A query of only spaces, such as "  ", counts as empty, so no search runs and loading
        // stays false.
        if (query.trim().isEmpty()) return@LaunchedEffect
        // Debounce typing before searching
        delay(450)
        // Because loading is set only after the delay, the spinner does not appear while the user
        // is still typing.
        loading = true
        try {
            results = searchCities(context, query)
        } catch (e: Exception) {
            // A newer query's cancellation is passed on, not shown as this search's error.
            if (e is CancellationException) throw e
            // Falls back to toString() when the exception has no message, so the shown error text
            // is never null.
            error = e.message ?: e.toString()
        } finally {
            // This also runs when the block is cancelled, so a search cut off by a newer query
            // does not leave the spinner stuck on.
            loading = false
        }
    }

    KitSheet(title = L10n.text("agenda.city.search"), onClose = onClose) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
            SearchField(value = query, placeholder = L10n.text("agenda.city")) { query = it }
            // Uses the same trim test as the effect, so the hint shows exactly when no search will
            // run.
            if (query.trim().isEmpty()) {
                Spacer(Modifier.size(12.dp))
                Text(L10n.text("agenda.city.hint"), color = palette.muted, fontSize = 12.sp)
            }
            if (loading) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(18.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    CircularProgressIndicator(
                        color = palette.accentText,
                        modifier = Modifier.size(22.dp),
                    )
                }
            }
            // After a failed search, results stays at the empty list set at the start of the
            // effect, so the error line appears above an empty list.
            error?.let {
                Text(
                    it,
                    color = palette.warningText,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(vertical = 10.dp),
                )
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(top = 8.dp),
            ) {
                // CityItemContent is called directly: as a function value its compiled invoke
                // lacks the composer parameters the lazy list passes.
                val cityItem = CityItemContent(results, onSelect, onClose, palette)
                // The count and the contentType both come from the same results list as cityItem,
                // so every index i passed to cityItem lies within that list.
                items(
                    count = results.size,
                    contentType = CityItemContentType(CityItemNullKey, results),
                ) { i -> cityItem(this, i) }
            }
        }
    }
}

/** Search-as-you-type place search. */
@Composable
fun AgendaPlacePicker(onSelect: (AgendaPlace) -> Unit, onClose: () -> Unit) {
    val palette = kitPalette()
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<AgendaPlace>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Works like the city picker's effect, with the same trim check, 450 ms debounce, cancellation
    // rethrow and finally reset, but it sets searching and calls searchPlaces.
    LaunchedEffect(query) {
        results = emptyList()
        error = null
        if (query.trim().isEmpty()) return@LaunchedEffect
        delay(450)
        searching = true
        try {
            results = searchPlaces(context, query)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            error = e.message ?: e.toString()
        } finally {
            searching = false
        }
    }

    KitSheet(title = L10n.text("agenda.place.search"), onClose = onClose) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
            // Unlike the city picker, no hint is shown for an empty query, so the sheet below the
            // field stays blank until results, an error or the spinner appear.
            SearchField(value = query, placeholder = L10n.text("agenda.place.name")) { query = it }
            if (searching) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(18.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    CircularProgressIndicator(
                        color = palette.accentText,
                        modifier = Modifier.size(22.dp),
                    )
                }
            }
            error?.let {
                Text(
                    it,
                    color = palette.warningText,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(vertical = 10.dp),
                )
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(top = 8.dp),
            ) {
                // The rows come from AgendaPlaceItem, which reports the place before closing.
                val placeItem = AgendaPlaceItem(results, onSelect, onClose, palette)
                // The count and the contentType are taken from results, the same list given to
                // placeItem, so the indices and the rows stay aligned.
                items(
                    count = results.size,
                    contentType = PlaceItemContentType(PlaceItemNullKey, results),
                ) { i -> placeItem(this, i) }
            }
        }
    }
}

/**
 * Searchable picker over the platform's available IANA time zones.
 * Each row shows the city-like name (underscores → spaces) and a check on the current zone.
 */
@Composable
fun AgendaTimeZonePicker(
    current: String,
    onSelect: (String) -> Unit,
    onClose: () -> Unit,
) {
    val palette = kitPalette()
    var query by remember { mutableStateOf("") }
    // Recomputed only when query changes. Underscores are replaced before a case-insensitive
    // match, so "new york" finds "America/New_York". The query is not trimmed, so "york " with a
    // trailing space finds nothing there. A blank query keeps all zones.
    val zones = remember(query) {
        val all = ZoneId.getAvailableZoneIds()
        all.filter { zone ->
            query.isBlank() || zone.replace('_', ' ').contains(query, ignoreCase = true)
        }.sorted()
    }

    KitSheet(title = L10n.text("agenda.timeZone"), onClose = onClose) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
            SearchField(value = query, placeholder = L10n.text("agenda.timeZone")) { query = it }
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(top = 8.dp),
            ) {
                // Zone ids are unique, so each id serves as its row's key.
                val zoneItem = AgendaTimeZoneItem(zones, onSelect, onClose, palette, current)
                // The count, the keys, the content types and zoneItem all use the same filtered
                // zones list, so a key always matches the row drawn at its index.
                items(
                    count = zones.size,
                    key = AgendaTimeZoneKeys({ it }, zones),
                    contentType = AgendaTimeZoneContentTypes(AgendaTimeZoneNullContentType, zones),
                ) { i -> zoneItem(this, i) }
            }
        }
    }
}
