/*
 * Derives favorite keys for sessions, either for every session or only for sessions by the given
 * artists.
 */
package com.gallanex.kit.core

object ScheduleFavorites {
    /**
     * The byte-length prefix keeps keys distinct when the ids run together: "demo-river-pop" with
     * "river-live-1" gives "14:demo-river-popriver-live-1".
     */
    fun id(eventID: String, sessionID: String): String = "${eventID.toByteArray().size}:$eventID$sessionID"
}

val ScheduleDocument.sessionFavoriteIDs: Set<String>
    get() = events
        .flatMap { event -> event.sessions.map { ScheduleFavorites.id(event.id, it.id) } }
        .toSet()

fun ScheduleDocument.favoritesForArtistIDs(artistIDs: Set<String>): Set<String> = events
    .flatMap { event ->
        event.sessions
            .filter { it.artistID in artistIDs }
            .map { ScheduleFavorites.id(event.id, it.id) }
    }
    .toSet()
