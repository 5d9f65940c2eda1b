/*
 * Renders the diary tab and its entry cards. DiaryScreen holds the search text, the status filter
 * and the editor selection as local state. It derives the visible list from store.document by
 * searching, filtering and sorting, and hands that list to a LazyColumn whose rows are drawn by
 * DiaryScreenItemContent. Setting the shared editing state shows DiaryEditor over the screen. The
 * editor's close callback clears that state, which removes it again. DiaryEntryCard draws one
 * entry and leaves the tap action to its caller.
 */
package com.gallanex.kit.ui.diary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.automirrored.filled.StickyNote2
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.DiaryCore
import com.gallanex.kit.core.DiaryEntry
import com.gallanex.kit.core.DiaryStatus
import com.gallanex.kit.data.DiaryStore
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.ChoiceChip
import com.gallanex.kit.ui.common.KitEmptyState
import com.gallanex.kit.ui.theme.kitPalette

/**
 * The diary tab: searchable, status-filtered list of entries, newest event date first. Tapping an
 * entry or the add button opens the editor sheet.
 */
@Composable
fun DiaryScreen(store: DiaryStore, ledgerStore: LedgerStore) {
    val palette = kitPalette()
    // The search text lives only in this composition; the clear link in the search row resets it.
    var query by remember { mutableStateOf("") }
    // Null shows every status.
    var statusFilter by remember { mutableStateOf<DiaryStatus?>(null) }
    // A selection with a null entry opens the editor on a new entry.
    val editing = remember { mutableStateOf<DiaryEditorSelection?>(null) }

    // Newest event date first, then the most recently updated, as in the management list.
    val entries = remember(store.document, query, statusFilter) {
        // The list is rebuilt only when store.document, query or statusFilter changes. Search runs
        // first, then the status filter, then the sort. For example, with the filter on draft, two
        // matching drafts with the same event date are ordered by updatedAt, the later one first.
        DiaryCore.search(store.document.entries, query)
            .filter { statusFilter == null || it.status == statusFilter }
            .sortedWith(
                compareByDescending<DiaryEntry> { it.event.date }.thenByDescending { it.updatedAt },
            )
    }
    // The content object is rebuilt only when the list changes, and it receives editing as the
    // MutableState holder rather than a read of its current value.
    val itemContent = remember(entries) { DiaryScreenItemContent(entries, editing) }

    // The column stacks the header, the storage error, search, the filter chips and then either
    // the list or an empty state; the editor is composed after this column.
    Column(modifier = Modifier.fillMaxSize()) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(top = 10.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                L10n.text("diary.title"),
                fontSize = 29.sp,
                fontWeight = FontWeight.Bold,
                color = palette.ink,
            )
            // The weighted spacer takes all free width, which pushes the add button to the row's
            // end.
            Spacer(modifier = Modifier.weight(1f))
            // A selection without an entry makes the editor below start a new entry.
            Button(
                onClick = { editing.value = DiaryEditorSelection(null) },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = palette.accentFill,
                    contentColor = palette.onAccent,
                ),
                content = ComposableSingletonsDiaryScreen.addButtonContent,
            )
        }

        // The store keeps its last read or write error until a later write succeeds.
        store.storageError?.let { message ->
            Text(
                message,
                color = palette.warningText,
                fontSize = 12.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 10.dp),
            )
        }

        // Search
        DiarySearchRow(
            query,
            onQueryChange = { query = it },
            modifier = Modifier.padding(horizontal = 20.dp),
        ) {
            // The clear link appears only while there is text to clear; resetting query also
            // triggers a rebuild of the list.
            if (query.isNotEmpty()) {
                Text(
                    L10n.text("diary.clearSearch"),
                    color = palette.accentText,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable { query = "" },
                )
            }
        }

        // Status filter
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each pair maps a filter value to its label key, with null for all. A chip is
            // selected when its value equals statusFilter. Tapping the selected chip sets the same
            // value again rather than clearing it.
            listOf(
                null to "diary.filter.all",
                DiaryStatus.draft to "diary.filter.draft",
                DiaryStatus.ready to "diary.filter.ready",
            ).forEach { (status, key) ->
                ChoiceChip(L10n.text(key), statusFilter == status) { statusFilter = status }
            }
        }

        // Emptiness is judged after search and filter, and both empty cases skip the LazyColumn
        // entirely.
        if (entries.isEmpty()) {
            // An empty diary invites a first entry; a search or filter that hides every entry
            // says so instead.
            if (store.document.entries.isEmpty()) {
                KitEmptyState(
                    icon = Icons.AutoMirrored.Filled.StickyNote2,
                    title = L10n.text("diary.empty.title"),
                    subtitle = L10n.text("diary.empty.hint"),
                )
            } else {
                Text(
                    L10n.text("diary.empty.search"),
                    color = palette.muted,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 28.dp),
                )
            }
        } else {
            // The side padding matches the header's 20 dp, and the bottom padding keeps the last
            // card off the screen edge.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 30.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Rows are addressed by their index into entries. DiaryScreenItemKey is given the
                // id selector and the list, and the row body comes from itemContent.
                items(
                    count = entries.size,
                    key = DiaryScreenItemKey({ it.id }, entries),
                    contentType = DiaryScreenItemContentType(DiaryScreenDefaultKey, entries),
                ) { index ->
                    with(itemContent) { Content(index) }
                }
            }
        }
    }

    // While a selection exists, the editor is shown for its entry, or for a new entry when that
    // entry is null.
    editing.value?.let { selection ->
        DiaryEditor(store, ledgerStore, selection.entry) { editing.value = null }
    }
}

/**
 * One entry of the list: title and status, event and date, tags and summary.
 */
@Composable
fun DiaryEntryCard(entry: DiaryEntry, onClick: () -> Unit) {
    val palette = kitPalette()
    // The clickable comes before the inner padding, so a tap anywhere on the card, padding
    // included, counts.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.surface, RoundedCornerShape(17.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A title that is empty or only whitespace shows the untitled label. Any other title
            // is shown trimmed and cut to two lines.
            Text(
                entry.title.trim().ifEmpty { L10n.text("diary.untitled") },
                modifier = Modifier.weight(1f),
                color = palette.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(8.dp))
            // Every status other than ready gets the draft label and the muted colour.
            val ready = entry.status == DiaryStatus.ready
            Text(
                L10n.text(if (ready) "diary.filter.ready" else "diary.filter.draft"),
                color = if (ready) palette.accentText else palette.muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .background(palette.surfaceMuted, RoundedCornerShape(50))
                    .padding(horizontal = 9.dp, vertical = 3.dp),
            )
        }
        // An entry without an event name shows its date alone.
        Text(
            listOf(entry.event.name, entry.event.date).filter { it.isNotEmpty() }.joinToString(" · "),
            color = palette.muted,
            fontSize = 13.sp,
        )
        if (entry.tags.isNotEmpty()) {
            // Each tag gets a # prefix and the tags are joined by spaces, so the tags a and b show
            // as "#a #b".
            Text(entry.tags.joinToString(" ") { "#$it" }, color = palette.accentText, fontSize = 13.sp)
        }
        if (entry.summary.isNotEmpty()) {
            // The summary is left out when empty and otherwise clipped to three lines.
            Text(
                entry.summary,
                color = palette.ink,
                fontSize = 14.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
