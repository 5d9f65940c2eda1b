/*
 * Checks that schedule favourites are session IDs from ScheduleFavorites.id and that each toggle
 * is saved to schedule.json. A file without favoritesVersion is read as artist IDs, mapped to
 * those artists' sessions and rewritten as version 2 on load. Deleting an event drops its
 * sessions' favourites while the remaining demo keeps its demo flag.
 */
package com.gallanex.kit.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.core.KitJson
import com.gallanex.kit.core.ScheduleFavorites
import com.gallanex.kit.core.favoritesForArtistIDs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ScheduleFavoritesJobTest {
    @Test
    fun favouritesToggleAndPersistMigrateFromVersionOneAndFollowDeletedEvents() {
        val app = kitApp()
        val store = app.scheduleStore
        val river = ScheduleFavorites.id("demo-river-pop", "river-live-2")
        assertFalse(store.isFavorite(river))
        store.toggleFavorite(river)
        // Every toggle is written at once, so a new store built from the file already sees it.
        assertTrue(ScheduleStore(app).isFavorite(river))
        store.toggleFavorite(river)
        assertFalse(ScheduleStore(app).isFavorite(river))
        // IDs of sessions outside the document never become favourites.
        store.toggleFavorite("nowhere")
        assertFalse(store.isFavorite("nowhere"))

        // A version-1 file holds artist IDs; the next launch maps them to sessions and saves version 2.
        val file = kitFile("schedule.json")
        // The saved file is rewritten without favoritesVersion and with an artist ID in favorites,
        // which is how a version-1 file is recognised.
        val saved = KitJson.parse(file.readText())!!.jsonObject
        file.writeText(
            JsonObject(saved - "favoritesVersion" + ("favorites" to JsonArray(listOf(JsonPrimitive("neon-ribbon"))))).toString(),
        )
        val migrated = ScheduleStore(app)
        val neon = migrated.document.favoritesForArtistIDs(setOf("neon-ribbon"))
        // river-live-2 belongs to neon-ribbon, so the session toggled off earlier comes back
        // through migration.
        assertTrue(neon.contains(river))
        assertEquals(neon, migrated.favorites)
        // Migration rewrites the file during loading, before any other change.
        assertEquals(JsonPrimitive(2), KitJson.parse(file.readText())!!.jsonObject["favoritesVersion"])

        // Deleting an event drops its sessions' favourites, and the demo stays a demo.
        assertTrue(migrated.deleteEvent("demo-river-pop"))
        // A second delete of the same event finds nothing and returns false.
        assertFalse(migrated.deleteEvent("demo-river-pop"))
        val reread = ScheduleStore(app)
        assertEquals(listOf("demo-tokyo-idol-circuit"), reread.document.events.map { it.id })
        // Only the deleted event's session leaves the favourites.
        assertEquals(neon - river, reread.favorites)
        assertTrue(reread.isDemo)
    }
}
