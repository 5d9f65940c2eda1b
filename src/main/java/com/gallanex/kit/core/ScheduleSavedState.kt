package com.gallanex.kit.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Saved schedule document together with its session-level favorites and demo flag.
 */
class ScheduleSavedState(
    val document: ScheduleDocument,
    favorites: Set<String>,
    val isDemo: Boolean,
    val needsFavoriteMigration: Boolean = false
) {
    // Only favorites that still reference a session in the document are kept.
    val favorites = favorites.intersect(document.sessionFavoriteIDs)

    /**
     * Encoding passes through ScheduleImporter.encode, so an invalid document throws ImportError
     * here instead of being saved.
     */
    fun encode(): JsonObject = JObj().apply {
        putElement("document", KitJson.parse(ScheduleImporter.encode(document))
            ?: error("Unreadable schedule document"))
        putStringSet("favorites", favorites)
        put("isDemo", isDemo)
        // Always written as currentVersion, even when decoded from version 1.
        put("favoritesVersion", currentVersion)
    }.build()

    companion object {
        const val currentVersion = 2

        fun decode(element: JsonElement): ScheduleSavedState {
            val obj = element as? JsonObject ?: error("Unreadable schedule state")
            val documentElement = obj["document"] ?: error("Missing schedule document")
            // Round-tripping through text reapplies full parse and validation to the stored
            // document.
            val document = ScheduleImporter.parse(JsonText.encode(documentElement))
            val version = favoritesVersion(obj["favoritesVersion"])
            // Version 2 stores session-ID favorites; version 1 stores artist IDs
            // that are mapped to sessions and flagged for migration.
            val favorites = (obj["favorites"] as? JsonArray
                ?: error("Missing favorites"))
                .mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
                .toSet()
            // Only the content "true" reads as true; any other primitive reads as false, and only
            // a missing or non-primitive value fails.
            val isDemo = (obj["isDemo"] as? JsonPrimitive)?.content?.let { it == "true" }
                ?: error("Missing demo marker")
            return when (version) {
                // Version 1 input is always flagged, since encode writes only currentVersion.
                1 -> ScheduleSavedState(
                    document,
                    document.favoritesForArtistIDs(favorites),
                    isDemo,
                    needsFavoriteMigration = true
                )
                // Dropping favorites that no longer match a session requires saving again.
                currentVersion -> {
                    val kept = favorites.intersect(document.sessionFavoriteIDs)
                    ScheduleSavedState(
                        document,
                        kept,
                        isDemo,
                        needsFavoriteMigration = kept != favorites
                    )
                }
                else -> error("Unsupported schedule favorites version $version.")
            }
        }

        private fun favoritesVersion(value: JsonElement?): Int {
            // A missing version field means version 1; a string marker is rejected.
            if (value == null) return 1
            val primitive = value as? JsonPrimitive
                ?: error("Unsupported schedule favorites version.")
            // A quoted "2" is rejected; so is a non-integer such as 2.0.
            if (primitive.isString) error("Unsupported schedule favorites version.")
            return primitive.content.toIntOrNull()
                ?: error("Unsupported schedule favorites version.")
        }
    }
}
