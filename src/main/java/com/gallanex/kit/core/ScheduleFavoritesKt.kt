@file:JvmName("ScheduleFavoritesKt")

package com.gallanex.kit.core

/**
 * Covers every session of every event; identical IDs collapse into one entry.
 */
val ScheduleDocument.sessionFavoriteIDs: Set<String>
    get() = events
        .flatMap { event -> event.sessions.map { ScheduleFavorites.id(event.id, it.id) } }
        .toSet()

/**
 * Only sessions by the given artists are included. An empty artistIDs set gives an empty result.
 */
fun ScheduleDocument.favoritesForArtistIDs(artistIDs: Set<String>): Set<String> = events
    .flatMap { event ->
        event.sessions
            .filter { it.artistID in artistIDs }
            .map { ScheduleFavorites.id(event.id, it.id) }
    }
    .toSet()
