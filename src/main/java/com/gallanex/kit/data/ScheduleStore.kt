/*
 * Keeps the schedule document, the set of favourite session IDs and a demo flag as Compose state.
 * The three are saved together as one ScheduleSavedState in schedule.json. A missing file starts
 * the store with the demo schedule and favourites taken from its first event's artists. A readable
 * file is decoded, and an unreadable one resets everything to empty with a read error. Favourites
 * are limited to the document's sessionFavoriteIDs when toggled, imported or merged. Most
 * operations update state first and then call save. deleteEvent instead writes first and assigns
 * only after the write succeeds.
 */
package com.gallanex.kit.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.gallanex.kit.core.JsonText
import com.gallanex.kit.core.KitJson
import com.gallanex.kit.core.ScheduleDemo
import com.gallanex.kit.core.ScheduleDocument
import com.gallanex.kit.core.ScheduleSavedState
import com.gallanex.kit.core.deletingEvent
import com.gallanex.kit.core.favoritesForArtistIDs
import com.gallanex.kit.core.sessionFavoriteIDs
import com.gallanex.kit.i18n.L10n
import java.io.File

/**
 * The single owner of the schedule document and the favourite session IDs.
 * Every mutation persists immediately to the app's private storage, and
 * favourites are dropped if their session disappears from the document.
 */
class ScheduleStore(private val context: Context) {
    var document by mutableStateOf(ScheduleDocument(events = emptyList()))
        private set
    var favorites by mutableStateOf<Set<String>>(emptySet())
        private set
    var isDemo by mutableStateOf(false)
        private set
    var storageError: String? by mutableStateOf(null)

    private val file = File(KitFiles.directory(context), "schedule.json")

    init {
        if (file.exists()) {
            try {
                val restored = ScheduleSavedState.decode(
                    KitJson.parse(file.readText())
                        ?: throw IllegalStateException("Unreadable schedule state"),
                )
                document = restored.document
                favorites = restored.favorites
                isDemo = restored.isDemo
                // Persist migrated favourites right away rather than at the first edit.
                if (restored.needsFavoriteMigration) save()
            } catch (error: Exception) {
                document = ScheduleDocument(events = emptyList())
                favorites = emptySet()
                isDemo = false
                // The fallback keeps the app usable with an empty, non-demo schedule and shows the
                // localized read error.
                storageError = "${L10n.text("settings.readError")}\n${error.message ?: error.toString()}"
            }
        } else {
            val demoDocument = ScheduleDemo.document()
            document = demoDocument
            // Favourites start as the sessions of the first two artists of the first demo event;
            // an empty demo gives an empty set.
            favorites = demoDocument.events
                .let { it.firstOrNull()?.artists?.take(2)?.map { artist -> artist.id }?.toSet().orEmpty() }
                .let { ids -> demoDocument.favoritesForArtistIDs(ids) }
            isDemo = true
            save()
        }
    }

    fun isFavorite(sessionID: String): Boolean = sessionID in favorites

    fun toggleFavorite(sessionID: String) {
        // IDs that are not favouritable sessions of the current document are ignored, and nothing
        // is saved.
        if (sessionID !in document.sessionFavoriteIDs) return
        favorites = if (sessionID in favorites) favorites - sessionID else favorites + sessionID
        save()
    }

    fun importDocument(incoming: ScheduleDocument) {
        // A demo schedule is replaced outright and its favourites cleared; otherwise the import is
        // merged and favourites whose sessions vanished are dropped.
        document = if (isDemo) incoming else document.merging(incoming)
        favorites = if (isDemo) emptySet() else (favorites intersect document.sessionFavoriteIDs)
        isDemo = false
        save()
    }

    /**
     * Delete one event in an all-or-nothing way: the document, its
     * favourites, and the demo marker commit only after the new state has
     * been written to its private file.
     */
    fun deleteEvent(id: String): Boolean {
        // A null result from deletingEvent means nothing changes and nothing is written.
        val result = document.deletingEvent(id, favorites) ?: return false
        // The demo flag survives only while events remain, so deleting the last demo event leaves
        // an ordinary empty schedule.
        val nextDemo = isDemo && result.document.events.isNotEmpty()
        return try {
            write(
                ScheduleSavedState(
                    document = result.document,
                    favorites = result.favorites,
                    isDemo = nextDemo,
                ),
            )
            document = result.document
            favorites = result.favorites
            isDemo = nextDemo
            storageError = null
            true
        } catch (error: Exception) {
            storageError = "${L10n.text("settings.saveError")}\n${error.message ?: error.toString()}"
            false
        }
    }

    fun loadDemo() {
        val demo = ScheduleDemo.document()
        document = document.merging(demo)
        favorites = favorites intersect document.sessionFavoriteIDs
        // The demo flag is set only when the merged document has exactly as many events as the
        // demo. For example, merging a 3-event demo into an empty schedule gives 3 events and sets
        // it; extra existing events leave the flag unchanged.
        if (document.events.size == demo.events.size) isDemo = true
        save()
    }

    private fun save() {
        try {
            // The state fields are already assigned when save runs, so a failed write only sets
            // storageError with the localized save-error text.
            write(ScheduleSavedState(document, favorites, isDemo))
        } catch (error: Exception) {
            storageError = "${L10n.text("settings.saveError")}\n${error.message ?: error.toString()}"
        }
    }

    private fun write(state: ScheduleSavedState) {
        // Encodes the full saved state and hands it to KitFiles.writeAtomic.
        KitFiles.writeAtomic(file, JsonText.encode(state.encode()).toByteArray(Charsets.UTF_8))
    }

}
