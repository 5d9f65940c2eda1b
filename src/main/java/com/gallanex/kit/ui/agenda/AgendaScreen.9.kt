package com.gallanex.kit.ui.agenda

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.AgendaCity
import com.gallanex.kit.core.AgendaEntry
import com.gallanex.kit.core.AgendaKind
import com.gallanex.kit.data.AgendaStore
import com.gallanex.kit.ui.theme.KitPalette
import com.gallanex.kit.ui.theme.kitPalette

// ── Domain helpers ──

internal fun kindString(kind: AgendaKind): String = when (kind) {
    // The strings match the enum constant names. Because the when has no else branch, adding an
    // AgendaKind will not compile until it gets a string here.
    AgendaKind.flight -> "flight"
    AgendaKind.shinkansen -> "shinkansen"
    AgendaKind.concert -> "concert"
    AgendaKind.event -> "event"
    AgendaKind.time -> "time"
    AgendaKind.note -> "note"
}

/**
 * The same exhaustive mapping applies to AgendaCity. "none" is returned as a string like any other
 * city, not as null or empty.
 */
internal fun cityString(city: AgendaCity): String = when (city) {
    AgendaCity.none -> "none"
    AgendaCity.taipei -> "taipei"
    AgendaCity.tokyo -> "tokyo"
    AgendaCity.osaka -> "osaka"
    AgendaCity.sapporo -> "sapporo"
    AgendaCity.sendai -> "sendai"
    AgendaCity.hiroshima -> "hiroshima"
    AgendaCity.fukuoka -> "fukuoka"
    AgendaCity.nagoya -> "nagoya"
}

/** Opens the entry's venue in the maps app; flights pass an empty query. */
private fun openEntryOnMap(ctx: Context, city: AgendaCity, entry: AgendaEntry) {
    val query = if (entry.kind == AgendaKind.flight) "" else entry.venue
    openMap(ctx, city, query)
}

@Composable
private fun AgendaDetailText(text: String, palette: KitPalette) {
    Text(text, color = palette.ink, fontSize = 14.sp)
}

/** Shared delete path: drop the entry and only close the sheet if the change
 *  was persisted; on failure hand the store's error to the sheet and clear it
 *  on the store. */
private fun deleteEntryAndClose(
    store: AgendaStore,
    entry: AgendaEntry,
    close: () -> Unit,
    showDeleteError: MutableState<Boolean>,
    deleteErrorMessage: MutableState<String?>,
) {
    // Hide any earlier error before trying again, so a retry that succeeds does not leave a stale
    // error on screen.
    showDeleteError.value = false
    if (store.deleteEntry(entry.id)) {
        close()
    } else {
        // Copy the message before clearing it. Clearing it on the store keeps the same error from
        // showing again on a later, unrelated failure.
        deleteErrorMessage.value = store.storageError
        store.storageError = null
    }
}

@Composable
private fun DetailSection(title: String, content: @Composable () -> Unit) {
    val palette = kitPalette()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.surface, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Text(
            title,
            color = palette.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The content is emitted inside this Column, so the 7dp spacing applies between the title
        // and each child of the content.
        content()
    }
}

@Composable
private fun TextLink(label: String, icon: ImageVector, onClick: () -> Unit) {
    val palette = kitPalette()
    Row(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // There is no content description because the label Text next to it already names the
        // action.
        Icon(icon, null, tint = palette.accentText, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = palette.accentText, fontSize = 12.sp)
    }
}
