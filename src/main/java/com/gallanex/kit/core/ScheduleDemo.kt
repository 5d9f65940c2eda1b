/*
 * Builds a fixed two-event demo schedule in Asia/Tokyo, anchored to the current time so that
 * sessions fall around the present hour and around tomorrow's noon. document() derives two base
 * instants and fills the main event with seven sessions per venue through session(), which turns
 * minute offsets into instants. It then adds a one-venue event whose sessions are written out by
 * hand. Two top-level helpers map a date to UTC midnight and resolve a zone id with a UTC
 * fallback.
 */
package com.gallanex.kit.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

object ScheduleDemo {
    fun document(now: Instant = Instant.now()): ScheduleDocument {
        val zoneId = ZoneId.of("Asia/Tokyo")
        val today = now.atZone(zoneId).toLocalDate()
        val nowHour = now.atZone(zoneId).hour
        // Start of the current local hour: at 14:37 Tokyo time this is 14:00 today, so venue 0's
        // first live (offset 0, 40 minutes) runs 14:00–14:40 and is already in progress.
        val morningStart = today.atStartOfDay(zoneId).toInstant().plusSeconds(nowHour * 3600L)
        // Tomorrow at 12:00 Tokyo time, the base for every tomorrow-* session and for the last
        // river session.
        val afternoonStart = today.plusDays(1).atStartOfDay(zoneId).toInstant().plusSeconds(12 * 60L * 60L)

        val venues = listOf(
            Venue("sky-hall", "SKY HALL", "#78C9EB"),
            Venue("orbit-stage", "ORBIT STAGE", "#F4A174"),
            Venue("mint-room", "MINT ROOM", "#94C988"),
            Venue("petal-club", "PETAL CLUB", "#C58EC4"),
            Venue("sunny-studio", "SUNNY STUDIO", "#EECF67"),
        )
        val artists = listOf(
            Artist("hoshiiro-note", "星色ノート"),
            Artist("parallel-days", "PARALLEL DAYS"),
            Artist("mint-signal", "ミントシグナル"),
            Artist("luna-palette", "LUNA PALETTE"),
            Artist("sora-melody", "そらメロディ"),
            Artist("neon-ribbon", "NEON RIBBON"),
            Artist("little-compass", "リトルコンパス"),
            Artist("sugar-orbit", "SUGAR ORBIT"),
        )
        val sessions = buildList {
            for (venueIndex in venues.indices) {
                val baseArtistIndex = venueIndex
                // Artist picks wrap modulo the eight artists, so venue 2 picks indices 2, 5 and 7,
                // and venue 4 picks 4, 7 and 1.
                val secondArtistIndex = (venueIndex + 3) % artists.size
                val thirdArtistIndex = (venueIndex + 5) % artists.size
                // Each venue adds seven sessions, 35 in all, and offsets grow with the venue
                // index: venue 2's today slots start 20, 70, 101, 146 and 226 minutes after
                // morningStart, and goods sessions get the one-based venue number, "3", as their
                // area.
                add(session(artists, venues, "today-live-$venueIndex", baseArtistIndex, venueIndex, SessionKind.live, venueIndex * 10, 40, morningStart))
                add(session(artists, venues, "today-goods-$venueIndex", baseArtistIndex, venueIndex, SessionKind.goods, venueIndex * 10 + 50, 55, morningStart, "${venueIndex + 1}"))
                add(session(artists, venues, "today-live-late-$venueIndex", secondArtistIndex, venueIndex, SessionKind.live, venueIndex * 8 + 85, 35, morningStart))
                add(session(artists, venues, "today-goods-late-$venueIndex", secondArtistIndex, venueIndex, SessionKind.goods, venueIndex * 8 + 130, 55, morningStart, "${venueIndex + 1}"))
                add(session(artists, venues, "today-live-evening-$venueIndex", thirdArtistIndex, venueIndex, SessionKind.live, venueIndex * 8 + 210, 40, morningStart))
                add(session(artists, venues, "tomorrow-live-$venueIndex", baseArtistIndex, venueIndex, SessionKind.live, venueIndex * 12, 35, afternoonStart))
                add(session(artists, venues, "tomorrow-goods-$venueIndex", baseArtistIndex, venueIndex, SessionKind.goods, venueIndex * 12 + 45, 50, afternoonStart, "${venueIndex + 1}"))
            }
        }

        val mainEvent = FestivalEvent(
            id = "demo-tokyo-idol-circuit",
            name = "TOKYO IDOL CIRCUIT",
            city = "Tokyo",
            timeZone = "Asia/Tokyo",
            venues = venues,
            artists = artists,
            sessions = sessions,
        )

        val altVenue = Venue("river-loft", "RIVER LOFT", "#E789A5")
        // This event reuses artists 0 and 5 and builds its sessions directly: 30–65 and 75–125
        // minutes after morningStart, then tomorrow from 12:00 to 12:40.
        val altEvent = FestivalEvent(
            id = "demo-river-pop",
            name = "SHIBUYA NIGHT SESSION",
            city = "Tokyo",
            timeZone = "Asia/Tokyo",
            venues = listOf(altVenue),
            artists = listOf(artists[0], artists[5]),
            sessions = listOf(
                FestivalSession("river-live-1", artists[0].id, altVenue.id, SessionKind.live, morningStart.plusSeconds(30 * 60L), morningStart.plusSeconds(65 * 60L)),
                FestivalSession("river-goods-1", artists[0].id, altVenue.id, SessionKind.goods, morningStart.plusSeconds(75 * 60L), morningStart.plusSeconds(125 * 60L), "A"),
                FestivalSession("river-live-2", artists[5].id, altVenue.id, SessionKind.live, afternoonStart, afternoonStart.plusSeconds(40 * 60L)),
            ),
        )

        return ScheduleDocument(events = listOf(mainEvent, altEvent))
    }

    /**
     * Throws IndexOutOfBoundsException when an index is outside its list; endsAt adds the duration
     * to the start, so offset 50 with duration 55 runs from 50 to 105 minutes after base.
     */
    private fun session(
        artists: List<Artist>,
        venues: List<Venue>,
        id: String,
        artistIndex: Int,
        venueIndex: Int,
        kind: SessionKind,
        startMinutes: Int,
        durationMinutes: Int,
        base: Instant,
        goodsLabel: String? = null,
    ): FestivalSession = FestivalSession(
        id = id,
        artistID = artists[artistIndex].id,
        venueID = venues[venueIndex].id,
        kind = kind,
        startsAt = base.plusSeconds(startMinutes * 60L),
        endsAt = base.plusSeconds((startMinutes + durationMinutes) * 60L),
        area = goodsLabel,
    )
}

/**
 * Uses midnight in UTC rather than any event zone, so a date maps to 09:00 Tokyo time on that day.
 */
fun kitInstantOfLocalDate(date: LocalDate): Instant {
    return date.atStartOfDay(ZoneOffset.UTC).toInstant()
}

/**
 * Any exception from ZoneId.of, such as an unknown region or a malformed id, falls back to the UTC
 * offset.
 */
fun kitZoneOrGMT(identifier: String): ZoneId {
    return try {
        ZoneId.of(identifier)
    } catch (e: Exception) {
        ZoneOffset.UTC
    }
}
