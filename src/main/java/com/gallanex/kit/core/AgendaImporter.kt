/*
 * Turns agenda JSON, given as bytes or text, into an AgendaDocument and writes it back as JSON.
 * Input passes a size check, then strict UTF-8 and JSON parsing; decode builds the document from
 * the JSON tree, and validate applies the content rules. encode runs validate before writing. Each
 * failure is thrown as an AgendaError with a key under agenda.error, English detail text and the
 * JSON path of the field, and the first problem found stops the run. encodeElement builds the tree
 * for both encode and the size check at the end of validate, so the written text and the measured
 * size come from the same tree.
 */
package com.gallanex.kit.core

import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Reads, validates and writes agenda documents as JSON (schemaVersion 1). */
object AgendaImporter {
    /** 10 × 1024 × 1024 UTF-8 bytes, the same limit AgendaStore applies to its file. */
    const val maximumDocumentBytes = 10 * 1024 * 1024

    /**
     * Checks the raw byte count before decoding, so an oversize file is never turned into a
     * string. Invalid UTF-8 is reported as a json error at the root, and the text overload then
     * repeats the size check on the decoded text.
     */
    fun parse(data: ByteArray): AgendaDocument {
        if (data.size > maximumDocumentBytes) throw error("size", "Plans must not exceed 10 MB.", "$")
        val text = KitJson.utf8(data) ?: throw error("json", "The plans must contain valid UTF-8 text.", "$")
        return parse(text)
    }

    fun parse(text: String): AgendaDocument {
        // Text can arrive without bytes, so the limit is measured in UTF-8 bytes, not characters.
        // For example, 4,000,000 characters that each take 3 bytes come to 12,000,000 bytes, which
        // is above 10,485,760 and is rejected.
        if (text.toByteArray(Charsets.UTF_8).size > maximumDocumentBytes) {
            throw error("size", "Plans must not exceed 10 MB.", "$")
        }
        // KitJson.parse returns null for any text that does not parse, and that null is reported
        // here under this importer's own json key.
        val root = KitJson.parse(text) ?: throw error("json", "The text is not valid JSON.", "$")
        // decode checks shape and field types; validate then applies the content rules.
        return decode(root).also(::validate)
    }

    /**
     * Validation runs first, so a document that fails the content rules throws the same
     * AgendaError here instead of being written. validate also encodes the document once for its
     * size check, so the tree is built twice.
     */
    fun encode(document: AgendaDocument): String {
        validate(document)
        return JsonText.encode(encodeElement(document))
    }

    /**
     * Checks run in the written order and stop at the first failure. Entry IDs are collected in a
     * set across the whole document.
     */
    fun validate(document: AgendaDocument) {
        if (document.schemaVersion != 1) {
            throw error("version", "Supported schemaVersion is 1.", "$.schemaVersion")
        }
        val ids = HashSet<String>()
        document.entries.forEachIndexed { index, entry ->
            val path = "$.entries[$index]"
            // The ID is trimmed for this check only, so an ID made only of spaces fails.
            if (entry.id.trim().isEmpty()) throw error("id", "The ID must not be empty.", "$path.id")
            // Duplicates are matched exactly and without trimming: "a" and " a" count as different
            // IDs.
            if (!ids.add(entry.id)) throw error("id", "Duplicate entry ID '${entry.id}'.", "$path.id")
            if (entry.title.trim().isEmpty()) throw error("title", "The title must not be empty.", "$path.title")
            // The zone is resolved once here and reused by the all-day midnight check below.
            val zone = AgendaCore.zoneOrNull(entry.timeZone)
                ?: throw error("zone", "Use a valid IANA time zone such as Asia/Tokyo.", "$path.timeZone")
            // An equal start and end also fails, so a zero-length entry is rejected.
            if (!entry.endsAt.isAfter(entry.startsAt)) {
                throw error("range", "endsAt must be later than startsAt.", "$path.endsAt")
            }
            // All-day entries cover whole local days, so both ends sit on a midnight of their zone.
            if (entry.isAllDay && !(AgendaCore.isMidnight(entry.startsAt, zone) && AgendaCore.isMidnight(entry.endsAt, zone))) {
                // The error points at startsAt even when only endsAt is off midnight.
                throw error("allDay", "All-day plans must start and end at midnight in their time zone.", "$path.startsAt")
            }
            // City is optional, but a city that is present needs a non-blank name.
            entry.city?.let { if (it.name.trim().isEmpty()) throw error("city", "The city name must not be empty.", "$path.city.name") }
            entry.location?.let { place(it, "$path.location") }
            // This check and the next together keep the rule that an entry has flights exactly
            // when its kind is flight.
            if (entry.kind != AgendaKind.flight && entry.flights.isNotEmpty()) {
                throw error("flightActivity", "Only flight plans may carry flights.", "$path.flights")
            }
            if (entry.kind == AgendaKind.flight && entry.flights.isEmpty()) {
                throw error("flight", "A flight plan needs at least one flight.", "$path.flights")
            }
            // Every flight field except number is optional and is checked only when present.
            entry.flights.forEachIndexed { flightIndex, flight ->
                val flightPath = "$path.flights[$flightIndex]"
                flight.departureTimeZone?.let { zoneOf(it, "$flightPath.departureTimeZone") }
                flight.arrivalTimeZone?.let { zoneOf(it, "$flightPath.arrivalTimeZone") }
                // Both times are Instants, which are absolute, so differing departure and arrival
                // zones do not affect the order check. Equal times fail.
                if (flight.departureAt != null && flight.arrivalAt != null && !flight.arrivalAt.isAfter(flight.departureAt)) {
                    throw error("flight", "A flight must arrive after it departs.", "$flightPath.arrivalAt")
                }
                flight.departureLocation?.let { place(it, "$flightPath.departureLocation") }
                flight.arrivalLocation?.let { place(it, "$flightPath.arrivalLocation") }
            }
        }
        // The limit is applied again to the pretty-printed form this object writes. That form adds
        // indentation and fields decode filled in, so a document that parsed under 10 MB can still
        // fail here.
        if (JsonText.encode(encodeElement(document)).toByteArray(Charsets.UTF_8).size > maximumDocumentBytes) {
            throw error("size", "Plans must not exceed 10 MB.", "$")
        }
    }

    /**
     * Builds the full key from the category: error("range", ...) gives agenda.error.range.
     */
    private fun error(category: String, detail: String, path: String) = AgendaError("agenda.error.$category", detail, path)

    /**
     * The resolved zone is discarded; the call exists only to throw for an identifier that does
     * not resolve.
     */
    private fun zoneOf(identifier: String, path: String) {
        AgendaCore.zoneOrNull(identifier) ?: throw error("zone", "Use a valid IANA time zone such as Asia/Tokyo.", path)
    }

    /**
     * Only the name is required; the address may be empty.
     */
    private fun place(value: AgendaPlace, path: String) {
        if (value.name.trim().isEmpty()) throw error("location", "The place name must not be empty.", "$path.name")
    }

    /** Keys are written in alphabetical order (JObj), timestamps in UTC and null fields left out. */
    internal fun encodeElement(document: AgendaDocument): JsonObject = JObj().apply {
        putArray("entries", document.entries.map { entry ->
            JObj().apply {
                entry.city?.let { city ->
                    putElement("city", JObj().apply {
                        putString("country", city.country)
                        city.latitude?.let { put("latitude", it) }
                        city.longitude?.let { put("longitude", it) }
                        put("name", city.name)
                    }.build())
                }
                put("endsAt", ScheduleDates.timestamp(entry.endsAt))
                putArray("flights", entry.flights.map { flight ->
                    JObj().apply {
                        putString("airline", flight.airline)
                        putString("arrivalAirport", flight.arrivalAirport)
                        flight.arrivalAt?.let { put("arrivalAt", ScheduleDates.timestamp(it)) }
                        flight.arrivalLocation?.let { putElement("arrivalLocation", encodePlace(it)) }
                        putString("arrivalTimeZone", flight.arrivalTimeZone)
                        putString("departureAirport", flight.departureAirport)
                        flight.departureAt?.let { put("departureAt", ScheduleDates.timestamp(it)) }
                        flight.departureLocation?.let { putElement("departureLocation", encodePlace(it)) }
                        putString("departureTimeZone", flight.departureTimeZone)
                        put("number", flight.number)
                    }.build()
                })
                put("id", entry.id)
                put("isAllDay", entry.isAllDay)
                // raw is the same string that AgendaKind.fromRaw reads back in decode.
                put("kind", entry.kind.raw)
                entry.location?.let { putElement("location", encodePlace(it)) }
                // Notes and venue are non-null strings and are put on every entry. decode turns a
                // missing field into an empty string, so the round trip keeps them.
                put("notes", entry.notes)
                put("startsAt", ScheduleDates.timestamp(entry.startsAt))
                put("timeZone", entry.timeZone)
                put("title", entry.title)
                put("venue", entry.venue)
            }.build()
        })
        put("schemaVersion", document.schemaVersion)
    }.build()

    /**
     * Used for the entry location and for both flight locations; decodePlace reads the same four
     * keys back.
     */
    private fun encodePlace(place: AgendaPlace): JsonObject = JObj().apply {
        put("address", place.address)
        place.latitude?.let { put("latitude", it) }
        place.longitude?.let { put("longitude", it) }
        put("name", place.name)
    }.build()

    private fun decode(root: JsonElement): AgendaDocument {
        // The reader's missingField and fieldType failures share the agenda.error.field key;
        // its timestamp failures keep agenda.error.timestamp.
        val reader = JsonReader("agenda.error") { key, detail, path ->
            AgendaError(if (key == "agenda.error.timestamp") key else "agenda.error.field", detail, path)
        }
        // The root must be a JSON object; anything else fails through the reader at $.
        val obj = reader.obj(root, "$")
        return AgendaDocument(
            schemaVersion = reader.int(obj, "schemaVersion", "$"),
            entries = reader.array(obj, "entries", "$").mapIndexed { index, element ->
                val path = "$.entries[$index]"
                val item = reader.obj(element, path)
                // Kind is read before the other fields, so an unknown kind is reported under
                // agenda.error.kind and not under the reader's field key.
                val kind = AgendaKind.fromRaw(reader.string(item, "kind", path))
                    ?: throw error("kind", "Use live, flight, hotel, restaurant or other for kind.", "$path.kind")
                // The named arguments are evaluated in the order written, so a missing id is
                // reported before a missing title, and so on.
                AgendaEntry(
                    id = reader.string(item, "id", path),
                    title = reader.string(item, "title", path),
                    kind = kind,
                    startsAt = reader.timestamp(item, "startsAt", path),
                    endsAt = reader.timestamp(item, "endsAt", path),
                    timeZone = reader.string(item, "timeZone", path),
                    isAllDay = reader.optionalBool(item, "isAllDay", path) ?: false,
                    city = item["city"]?.let { value ->
                        val cityPath = "$path.city"
                        // A city that is present but is not an object is a field error at the city
                        // path.
                        val city = reader.obj(value, cityPath)
                        AgendaCity(
                            name = reader.string(city, "name", cityPath),
                            country = reader.optionalString(city, "country", cityPath),
                            latitude = coordinate(city, "latitude", cityPath),
                            longitude = coordinate(city, "longitude", cityPath),
                        )
                    },
                    location = item["location"]?.let { decodePlace(reader, it, "$path.location") },
                    venue = reader.optionalString(item, "venue", path) ?: "",
                    notes = reader.optionalString(item, "notes", path) ?: "",
                    flights = if (item["flights"] == null) emptyList() else reader.array(item, "flights", path).mapIndexed { flightIndex, flightElement ->
                        val flightPath = "$path.flights[$flightIndex]"
                        // A flights key that is absent gives an empty list. A JSON null is a
                        // JsonNull element, not a Kotlin null, so "flights": null goes to
                        // reader.array and fails.
                        val flight = reader.obj(flightElement, flightPath)
                        AgendaFlight(
                            number = reader.string(flight, "number", flightPath),
                            airline = reader.optionalString(flight, "airline", flightPath),
                            departureAirport = reader.optionalString(flight, "departureAirport", flightPath),
                            arrivalAirport = reader.optionalString(flight, "arrivalAirport", flightPath),
                            departureAt = optionalTimestamp(reader, flight, "departureAt", flightPath),
                            arrivalAt = optionalTimestamp(reader, flight, "arrivalAt", flightPath),
                            departureTimeZone = reader.optionalString(flight, "departureTimeZone", flightPath),
                            arrivalTimeZone = reader.optionalString(flight, "arrivalTimeZone", flightPath),
                            departureLocation = flight["departureLocation"]?.let { decodePlace(reader, it, "$flightPath.departureLocation") },
                            arrivalLocation = flight["arrivalLocation"]?.let { decodePlace(reader, it, "$flightPath.arrivalLocation") },
                        )
                    },
                )
            },
        )
    }

    /**
     * Only name is required; a missing address becomes an empty string.
     */
    private fun decodePlace(reader: JsonReader, value: JsonElement, path: String): AgendaPlace {
        val place = reader.obj(value, path)
        return AgendaPlace(
            name = reader.string(place, "name", path),
            address = reader.optionalString(place, "address", path) ?: "",
            latitude = coordinate(place, "latitude", path),
            longitude = coordinate(place, "longitude", path),
        )
    }

    /**
     * Only an absent key gives null. A value that is present, including JSON null, goes through
     * reader.timestamp, whose failures keep agenda.error.timestamp.
     */
    private fun optionalTimestamp(reader: JsonReader, obj: JsonObject, key: String, path: String): Instant? =
        if (obj[key] == null) null else reader.timestamp(obj, key, path)

    /** A coordinate is an unquoted number; a string or boolean is a field error. */
    private fun coordinate(obj: JsonObject, key: String, path: String): Double? {
        // Only an absent key means no coordinate.
        val value = obj[key] ?: return null
        // 35.68 gives 35.68. The quoted "35.68" is a string and fails. true and JSON null have
        // content that does not parse as a number, and an object or array is not a primitive, so
        // both fail. The resulting key agenda.error.field matches the reader's mapped field
        // failures.
        return (value as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toDoubleOrNull()
            ?: throw error("field", "Expected a number for '$key' but found ${typeName(value)}.", "$path.$key")
    }
}
