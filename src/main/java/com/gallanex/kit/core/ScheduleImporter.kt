/*
 * Converts schedule JSON text into a ScheduleDocument and back, and rejects documents that break
 * the schema's rules. parse decodes the tree through JsonReader (decodeDocument, then decodeEvent
 * for each event) and only afterwards runs validate. encode calls validate first, then writes
 * every object with its keys in alphabetical order. Each failure is thrown as an ImportError
 * carrying a message key, an English message and a JSON path such as
 * $.events[0].sessions[2].endsAt, so callers can point at the offending field.
 */
package com.gallanex.kit.core

import java.time.ZoneId
import kotlinx.serialization.json.JsonElement

object ScheduleImporter {
    private val colorPattern = "^#[0-9a-fA-F]{6}$".toRegex()

    /**
     * Parse a complete JSON document.
     */
    fun parse(text: String): ScheduleDocument {
        // A null result from KitJson.parse is reported as invalidJSON at the root path "$".
        val root = KitJson.parse(text)
            ?: throw ImportError("import.error.invalidJSON", "The text is not valid JSON.", "$")
        // Decoding checks only shape and types, so a well-formed but inconsistent document, such
        // as one with a dangling venueID, is caught by validate here.
        return decodeDocument(root).also { validate(it) }
    }

    /** Validate and return canonical JSON for the supported schema. */
    fun encode(document: ScheduleDocument): String {
        // Validating before writing means encode emits only documents that pass the same rules
        // parse applies.
        validate(document)
        // Keys are written in alphabetical order; optional fields only when present.
        val events = document.events.map { event ->
            JObj().apply {
                putArray("artists", event.artists.map { artist ->
                    JObj().apply { put("id", artist.id); put("name", artist.name) }.build()
                })
                put("city", event.city); put("id", event.id); put("name", event.name)
                putArray("sessions", event.sessions.map { s ->
                    JObj().apply {
                        s.area?.let { put("area", it) }
                        put("artistID", s.artistID)
                        // Both timestamps are formatted for UTC regardless of the event's own
                        // timeZone field.
                        put("endsAt", ScheduleDates.timestamp(s.endsAt, ZoneId.of("UTC")))
                        put("id", s.id)
                        put("kind", s.kind.raw)
                        s.notes?.let { put("notes", it) }
                        put("startsAt", ScheduleDates.timestamp(s.startsAt, ZoneId.of("UTC")))
                        put("venueID", s.venueID)
                    }.build()
                })
                put("timeZone", event.timeZone)
                putArray("venues", event.venues.map { venue ->
                    JObj().apply { put("color", venue.color); put("id", venue.id); put("name", venue.name) }.build()
                })
            }.build()
        }
        // At the top level, "events" is written before "schemaVersion", which keeps the
        // alphabetical key order.
        return JsonText.encode(JObj().apply {
            putArray("events", events)
            put("schemaVersion", document.schemaVersion)
        }.build())
    }

    fun validate(document: ScheduleDocument) {
        // Only version 1 is accepted; for example, a document with schemaVersion 2 fails at
        // $.schemaVersion before any event is checked.
        if (document.schemaVersion != 1) {
            throw ImportError("import.error.schemaVersion",
                "Supported schemaVersion is 1; received ${document.schemaVersion}.",
                "$.schemaVersion")
        }
        // Event IDs must be unique across the document, while venue, artist and session IDs are
        // checked only within their own event, so two events may reuse a venue ID.
        unique(document.events.map { it.id }, "$.events", "event")
        document.events.forEachIndexed { i, event ->
            val p = "$.events[$i]"
            nonempty(event.id, "$p.id")
            nonempty(event.name, "$p.name")
            nonempty(event.city, "$p.city")
            if (!validZone(event.timeZone)) {
                throw ImportError("import.error.timeZone", "Use a valid IANA time zone such as Asia/Tokyo.", "$p.timeZone")
            }
            unique(event.venues.map { it.id }, "$p.venues", "venue")
            unique(event.artists.map { it.id }, "$p.artists", "artist")
            unique(event.sessions.map { it.id }, "$p.sessions", "session")

            event.venues.forEachIndexed { j, venue ->
                val vp = "$p.venues[$j]"
                nonempty(venue.id, "$vp.id"); nonempty(venue.name, "$vp.name")
                // Requires '#' followed by exactly six hex digits of either case, so #7ac9ec
                // passes but #7AC and #7AC9ECFF fail.
                if (!colorPattern.matches(venue.color)) {
                    throw ImportError("import.error.color", "Use a six-digit RGB color, for example #7AC9EC.", "$vp.color")
                }
            }
            event.artists.forEachIndexed { j, artist ->
                nonempty(artist.id, "$p.artists[$j].id"); nonempty(artist.name, "$p.artists[$j].name")
            }
            // Artist and venue references are resolved only against the same event's declarations.
            val artistIDs = event.artists.map { it.id }.toSet()
            val venueIDs = event.venues.map { it.id }.toSet()
            event.sessions.forEachIndexed { j, session ->
                val sp = "$p.sessions[$j]"
                nonempty(session.id, "$sp.id")
                if (session.artistID !in artistIDs) {
                    throw ImportError("import.error.artistReference", "Artist '${session.artistID}' is not declared in this event's artists.", "$sp.artistID")
                }
                if (session.venueID !in venueIDs) {
                    throw ImportError("import.error.venueReference", "Venue '${session.venueID}' is not declared in this event's venues.", "$sp.venueID")
                }
                // A session whose endsAt equals its startsAt has zero length and is rejected, as
                // is one that ends before it starts.
                if (session.endsAt <= session.startsAt) {
                    throw ImportError("import.error.duration", "endsAt must be later than startsAt.", "$sp.endsAt")
                }
            }
        }
    }

    /**
     * Any exception from ZoneId.of counts as invalid; offset IDs such as "+09:00" or "UTC" are
     * accepted along with region names.
     */
    private fun validZone(id: String): Boolean = try { ZoneId.of(id); true } catch (e: Exception) { false }
    private fun nonempty(value: String, path: String) {
        // Because the value is trimmed first, a whitespace-only value such as "   " is also
        // rejected.
        if (value.trim().isEmpty()) throw ImportError("import.error.emptyField", "This field must not be empty.", path)
    }

    private fun unique(values: List<String>, path: String, label: String) {
        // LinkedHashSet.add returns false on a repeat, so the error names the later occurrence:
        // for ["a","b","a"] the path is path[2].id.
        val seen = LinkedHashSet<String>()
        values.forEachIndexed { i, value ->
            if (!seen.add(value)) {
                throw ImportError("import.error.duplicateID", "Duplicate $label ID '$value'.", "$path[$i].id")
            }
        }
    }

    private fun decodeDocument(root: JsonElement): ScheduleDocument {
        val reader = JsonReader()
        // The root must be an object; schemaVersion and events are read from it in that order.
        val obj = reader.obj(root, "$")
        val schemaVersion = reader.int(obj, "schemaVersion", "$")
        val events = reader.array(obj, "events", "$").mapIndexed { i, event ->
            decodeEvent(reader, event, "$.events[$i]")
        }
        return ScheduleDocument(schemaVersion, events)
    }

    private fun decodeEvent(reader: JsonReader, value: JsonElement, path: String): FestivalEvent {
        val obj = reader.obj(value, path)
        val venues = reader.array(obj, "venues", path).mapIndexed { i, item ->
            val p = "$path.venues[$i]"; val o = reader.obj(item, p)
            Venue(reader.string(o, "id", p), reader.string(o, "name", p), reader.string(o, "color", p))
        }
        val artists = reader.array(obj, "artists", path).mapIndexed { i, item ->
            val p = "$path.artists[$i]"; val o = reader.obj(item, p)
            Artist(reader.string(o, "id", p), reader.string(o, "name", p))
        }
        val sessions = reader.array(obj, "sessions", path).mapIndexed { i, item ->
            val p = "$path.sessions[$i]"; val o = reader.obj(item, p)
            // The kind is decoded before the other session fields, and an unknown value is
            // reported under the invalidJSON key at the kind path.
            val kind = reader.string(o, "kind", p).let {
                SessionKind.fromRaw(it)
                    ?: throw ImportError("import.error.invalidJSON", "Use 'live' or 'goods' for kind.", "$p.kind")
            }
            FestivalSession(
                id = reader.string(o, "id", p),
                artistID = reader.string(o, "artistID", p),
                venueID = reader.string(o, "venueID", p),
                kind = kind,
                startsAt = reader.timestamp(o, "startsAt", p),
                endsAt = reader.timestamp(o, "endsAt", p),
                area = reader.optionalString(o, "area", p),
                notes = reader.optionalString(o, "notes", p)
            )
        }
        // The event's scalar fields are read only after the venue, artist and session arrays, so a
        // failing reader call inside those arrays surfaces first.
        return FestivalEvent(
            id = reader.string(obj, "id", path),
            name = reader.string(obj, "name", path),
            city = reader.string(obj, "city", path),
            timeZone = reader.string(obj, "timeZone", path),
            venues = venues,
            artists = artists,
            sessions = sessions
        )
    }
}
