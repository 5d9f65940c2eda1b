/*
 * Turns diary JSON, given as bytes or text, into a DiaryDocument and back, raising a DiaryError
 * with a key, message and JSON path on any rule break. Parsing has two stages: decode checks
 * structure and field types through JsonReader, then validate checks IDs, dates, timestamps and
 * size. encode runs validate before serializing with encodeElement, which validate also uses to
 * measure the encoded size. The 20 MB limit is counted in UTF-8 bytes.
 */
package com.gallanex.kit.core

import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Reads, validates and writes diary documents as JSON (schemaVersion 1). */
object DiaryImporter {
    /**
     * Limit in bytes, 20 × 1024 × 1024 = 20,971,520, compared against UTF-8 byte counts rather
     * than character counts.
     */
    const val maximumDocumentBytes = 20 * 1024 * 1024

    fun parse(data: ByteArray): DiaryDocument {
        if (data.size > maximumDocumentBytes) throw error("documentSize", "The diary must not exceed 20 MB.", "$")
        // A null from KitJson.utf8 is reported under the invalidJSON key, the same key used for
        // malformed JSON.
        val text = KitJson.utf8(data) ?: throw error("invalidJSON", "The diary must contain valid UTF-8 text.", "$")
        return parse(text)
    }

    fun parse(text: String): DiaryDocument {
        // Counted in UTF-8 bytes, so text with multi-byte characters can fail with fewer than
        // 20,971,520 characters.
        if (text.toByteArray(Charsets.UTF_8).size > maximumDocumentBytes) {
            throw error("documentSize", "The diary must not exceed 20 MB.", "$")
        }
        val root = KitJson.parse(text)
            ?: throw error("invalidJSON", "The text is not valid JSON.", "$")
        // Validation runs on the decoded document, so parse returns only documents that also pass
        // validate.
        return decode(root).also(::validate)
    }

    fun encode(document: DiaryDocument): String {
        // Validation comes first so an invalid document is never serialized; the encoded text is
        // then measured again before it is returned.
        validate(document)
        return JsonText.encode(encodeElement(document)).also {
            if (it.toByteArray(Charsets.UTF_8).size > maximumDocumentBytes) {
                throw error("documentSize", "The diary must not exceed 20 MB.", "$")
            }
        }
    }

    fun validate(document: DiaryDocument) {
        if (document.schemaVersion != 1) {
            throw error("schemaVersion", "Supported schemaVersion is 1.", "$.schemaVersion")
        }
        // Holds IDs seen so far; the later entry with a repeated ID is the one reported, at its
        // own index.
        val ids = HashSet<String>()
        document.entries.forEachIndexed { index, entry ->
            val path = "$.entries[$index]"
            // Trimming applies only to this check, so a whitespace-only ID fails while a real ID
            // keeps its spaces.
            nonemptyID(entry.id, "$path.id")
            if (!ids.add(entry.id)) throw error("duplicateID", "Duplicate entry ID '${entry.id}'.", "$path.id")
            entry.event.ledgerEventID?.let { nonemptyID(it, "$path.event.ledgerEventID") }
            if (LedgerDates.parse(entry.event.date) == null) {
                throw error("date", "Use a valid Gregorian date in yyyy-MM-dd format.", "$path.event.date")
            }
            // Each timestamp is formatted and parsed back; if that text does not parse, the value
            // fails under the timestamp key.
            listOf("createdAt" to entry.createdAt, "updatedAt" to entry.updatedAt).forEach { (field, value) ->
                if (ScheduleDates.parseTimestamp(ScheduleDates.timestamp(value)) == null) {
                    throw error("timestamp", "Use a valid timestamp between years 0001 and 9999.", "$path.$field")
                }
            }
            // Equal createdAt and updatedAt are allowed; only a strictly earlier updatedAt fails.
            if (entry.updatedAt < entry.createdAt) {
                throw error("timestamp", "updatedAt must not precede createdAt.", "$path.updatedAt")
            }
        }
        // The whole document is serialized here just to measure its size, so validating a large
        // diary costs a full encode.
        if (JsonText.encode(encodeElement(document)).toByteArray(Charsets.UTF_8).size > maximumDocumentBytes) {
            throw error("documentSize", "The diary must not exceed 20 MB.", "$")
        }
    }

    /**
     * Prefixes the category, so 'duplicateID' becomes the key 'diary.error.duplicateID'.
     */
    private fun error(category: String, detail: String, path: String) = DiaryError("diary.error.$category", detail, path)
    private fun nonemptyID(value: String, path: String) { if (value.trim().isEmpty()) throw error("emptyID", "The ID must not be empty.", path) }
    /**
     * Rebuilt through Instant.ofEpochMilli, so written timestamps carry at most millisecond
     * precision.
     */
    private fun Instant.rounded(): Instant = Instant.ofEpochMilli(millisRounded())

    /**
     * Keys are written in alphabetical order at every level, and ledgerEventID is left out when
     * null rather than written as null.
     */
    internal fun encodeElement(document: DiaryDocument): JsonObject = JObj().apply {
        putArray("entries", document.entries.map { entry -> JObj().apply {
            put("body", entry.body)
            put("createdAt", ScheduleDates.timestamp(entry.createdAt.rounded()))
            putElement("event", JObj().apply {
                put("address", entry.event.address)
                put("city", entry.event.city)
                put("date", entry.event.date)
                entry.event.ledgerEventID?.let { put("ledgerEventID", it) }
                put("name", entry.event.name)
                put("venue", entry.event.venue)
            }.build())
            put("id", entry.id)
            put("status", entry.status.raw)
            put("summary", entry.summary)
            putStringArray("tags", entry.tags)
            put("title", entry.title)
            put("updatedAt", ScheduleDates.timestamp(entry.updatedAt.rounded()))
        }.build() })
        put("schemaVersion", document.schemaVersion)
    }.build()

    private fun decode(root: JsonElement): DiaryDocument {
        // Errors raised by the reader become DiaryError with keys under the 'diary.error' prefix.
        val reader = JsonReader("diary.error") { key, detail, path -> DiaryError(key, detail, path) }
        val obj = reader.obj(root, "$")
        return DiaryDocument(
            schemaVersion = reader.int(obj, "schemaVersion", "$"),
            entries = reader.array(obj, "entries", "$").mapIndexed { index, element ->
                val path = "$.entries[$index]"
                val item = reader.obj(element, path)
                val eventPath = "$path.event"
                // A missing event object is reported at the event path itself, with the
                // missingField key.
                val eventObj = reader.obj(item["event"] ?: throw DiaryError("diary.error.missingField", "Required field 'event' is missing.", eventPath), eventPath)
                // Status must match a raw value exactly, so 'Ready' fails, under the invalidJSON
                // key.
                val status = DiaryStatus.fromRaw(reader.string(item, "status", path))
                    ?: throw error("invalidJSON", "Use 'draft' or 'ready' for status.", "$path.status")
                DiaryEntry(
                    id = reader.string(item, "id", path),
                    title = reader.string(item, "title", path),
                    body = reader.string(item, "body", path),
                    summary = reader.string(item, "summary", path),
                    tags = reader.array(item, "tags", path).mapIndexed { tagIndex, value ->
                        (value as? JsonPrimitive)?.takeIf { it.isString }?.content
                            ?: throw DiaryError("diary.error.fieldType", "Expected a string tag.", "$path.tags[$tagIndex]")
                    },
                    status = status,
                    event = DiaryEventContext(
                        ledgerEventID = reader.optionalString(eventObj, "ledgerEventID", eventPath),
                        name = reader.string(eventObj, "name", eventPath),
                        date = reader.string(eventObj, "date", eventPath),
                        city = reader.string(eventObj, "city", eventPath),
                        venue = reader.string(eventObj, "venue", eventPath),
                        address = reader.string(eventObj, "address", eventPath)
                    ),
                    createdAt = reader.timestamp(item, "createdAt", path),
                    updatedAt = reader.timestamp(item, "updatedAt", path)
                )
            }
        )
    }
}
