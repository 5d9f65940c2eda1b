/*
 * Converts ledger JSON text into a LedgerDocument and back, checking the document against the
 * ledger's rules in both directions. parse caps the input size, parses the JSON, builds the
 * document field by field through decode and then runs validate; encode runs validate before
 * serializing through encodeElement. validate stops at the first broken rule and throws a
 * LedgerError whose key starts with ledger.error and whose path points into the JSON, such as
 * $.records[3].currency. Inside validate, member/group keys collected from memberships must exist
 * before records are checked against them. Avatars are accepted only when their decoded bytes pass
 * a structural JPEG walk.
 */
package com.gallanex.kit.core

import java.util.Base64
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Holds only constants and a compiled regex, so calls share no mutable state and may run in any
 * order.
 */
object LedgerImporter {
    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes, always measured on the UTF-8 encoding of the text, not
     * on its character count.
     */
    const val maximumDocumentBytes = 20 * 1024 * 1024
    /**
     * 2,097,152 bytes, compared against the decoded avatar bytes rather than the base64 text.
     */
    const val maximumAvatarBytes = 2 * 1024 * 1024
    /**
     * A hash sign followed by exactly six hex digits in either case, so "#f28aaf" matches while
     * "#FFF" and "F28AAF" do not.
     */
    private val colorPattern = Regex("^#[0-9a-fA-F]{6}$")

    /**
     * Builds a set key whose prefix is the UTF-8 byte length of first, so different splits cannot
     * collide: ("ab", "c") gives "2:abc" while ("a", "bc") gives "1:abc".
     */
    fun pair(first: String, second: String): String {
        val length = first.toByteArray(Charsets.UTF_8).size
        return "$length:$first$second"
    }

    @Throws(LedgerError::class)
    fun parse(text: String): LedgerDocument {
        // The size check runs before any JSON parsing, so oversized text is rejected without
        // building a tree.
        if (text.toByteArray(Charsets.UTF_8).size > maximumDocumentBytes) {
            throw error("documentSize", "The ledger must not exceed 20 MB.", "$")
        }
        // A null result from KitJson.parse is reported as invalid JSON at the root path "$".
        val root = KitJson.parse(text) ?: throw error("invalidJSON", "The text is not valid JSON.", "$")
        // decode reads only shape and types; references, formats and limits are checked by
        // validate on the next line.
        val document = decode(root)
        validate(document)
        return document
    }

    @Throws(LedgerError::class)
    fun encode(document: LedgerDocument): String {
        // Validation runs first, so a document that breaks any rule is never serialized.
        validate(document)
        val encoded = JsonText.encode(encodeElement(document))
        // The size limit is checked again on the serialized text, using the same 20,971,520-byte
        // bound that parse applies.
        if (encoded.toByteArray(Charsets.UTF_8).size > maximumDocumentBytes) {
            throw error("documentSize", "The ledger must not exceed 20 MB.", "$")
        }
        return encoded
    }

    @Throws(LedgerError::class)
    fun validate(document: LedgerDocument) {
        // Any value other than 1 fails, including 0 and higher versions.
        if (document.schemaVersion != 1) {
            throw error("schemaVersion", "Supported schemaVersion is 1.", "$.schemaVersion")
        }
        // Duplicate checks for all six collections run before any per-item check, so a repeated ID
        // is reported even when another field of that item is also invalid.
        unique(document.groups.map { it.id }, "$.groups")
        unique(document.members.map { it.id }, "$.members")
        unique(document.memberships.map { it.id }, "$.memberships")
        unique(document.products.map { it.id }, "$.products")
        unique(document.events.map { it.id }, "$.events")
        unique(document.records.map { it.id }, "$.records")

        // Sets of declared IDs used by reference() for constant-time lookups; memberships and
        // records are not referenced by ID and get no set.
        val groups = document.groups.map { it.id }.toSet()
        val members = document.members.map { it.id }.toSet()
        val products = document.products.map { it.id }.toSet()
        val events = document.events.map { it.id }.toSet()

        document.groups.forEachIndexed { index, group ->
            nonempty(group.id, "$.groups[$index].id")
            nonempty(group.name, "$.groups[$index].name")
        }
        document.members.forEachIndexed { index, member ->
            val path = "$.members[$index]"
            nonempty(member.id, "$path.id")
            nonempty(member.name, "$path.name")
            // A missing avatar is skipped. The text length is checked before decoding so oversized
            // strings are rejected cheaply; 2,097,152 bytes round up to 699,051 groups of three,
            // which become 2,796,204 base64 characters.
            member.avatarJPEGBase64?.let { avatar ->
                val avatarPath = "$path.avatarJPEGBase64"
                // Base64 length of a 2 MB payload
                if (avatar.toByteArray(Charsets.UTF_8).size > 2_796_204) {
                    throw error("avatarSize", "Each avatar must not exceed 2 MB.", avatarPath)
                }
                // The basic java.util decoder rejects characters outside the base64 alphabet,
                // including line breaks, by throwing IllegalArgumentException; that case falls
                // into the same error as a non-JPEG payload.
                val bytes = try {
                    Base64.getDecoder().decode(avatar)
                } catch (_: IllegalArgumentException) {
                    null
                }
                if (bytes == null || !plausibleJPEG(bytes)) {
                    throw error("avatar", "Use base64-encoded JPEG image data.", avatarPath)
                }
                // Checked after decoding because the text length alone only bounds the decoded
                // size.
                if (bytes.size > maximumAvatarBytes) {
                    throw error("avatarSize", "Each avatar must not exceed 2 MB.", avatarPath)
                }
            }
        }
        document.products.forEachIndexed { index, product ->
            nonempty(product.id, "$.products[$index].id")
            nonempty(product.name, "$.products[$index].name")
        }

        // Filled while walking memberships and read again for every record, so the memberships
        // loop must stay ahead of the records loop.
        val membershipPairs = mutableSetOf<String>()
        document.memberships.forEachIndexed { index, membership ->
            val path = "$.memberships[$index]"
            nonempty(membership.id, "$path.id")
            reference(membership.memberID, members, "$path.memberID")
            reference(membership.groupID, groups, "$path.groupID")
            // Set.add returns false for an existing key, which marks a second membership of the
            // same member in the same group.
            if (!membershipPairs.add(pair(membership.memberID, membership.groupID))) {
                throw error("membership", "A member may have only one membership in the same group.", path)
            }
            color(membership.color, "$path.color")
            // A fresh set per membership, so the same product/currency pair may appear in
            // different memberships but only once within one.
            val prices = mutableSetOf<String>()
            membership.prices.forEachIndexed { priceIndex, price ->
                val pricePath = "$path.prices[$priceIndex]"
                reference(price.productID, products, "$pricePath.productID")
                currency(price.currency, "$pricePath.currency")
                // Zero is allowed, so free items pass; only negative amounts fail.
                if (price.unitPriceMinor < 0) throw error("price", "unitPriceMinor must not be negative.", "$pricePath.unitPriceMinor")
                if (!prices.add(pair(price.productID, price.currency))) {
                    throw error("duplicateID", "A product/currency price may appear only once per membership.", pricePath)
                }
            }
        }

        document.events.forEachIndexed { index, event ->
            val path = "$.events[$index]"
            nonempty(event.id, "$path.id")
            nonempty(event.name, "$path.name")
            // A missing event date is allowed; a present one must be a valid day.
            event.date?.let { day(it, "$path.date") }
        }

        // Running sums across every record: the quantity total as an Int and the minor-unit totals
        // kept separately per currency code as Longs.
        var grandQuantity = 0
        val grandTotals = mutableMapOf<String, Long>()
        document.records.forEachIndexed { index, record ->
            val path = "$.records[$index]"
            nonempty(record.id, "$path.id")
            day(record.date, "$path.date")
            reference(record.memberID, members, "$path.memberID")
            reference(record.groupID, groups, "$path.groupID")
            reference(record.productID, products, "$path.productID")
            // The record's member and group must each exist and also form a pair declared by some
            // membership.
            if (!membershipPairs.contains(pair(record.memberID, record.groupID))) {
                throw error("membership", "This member must have a membership in the recorded group.", path)
            }
            record.eventID?.let { reference(it, events, "$path.eventID") }
            nonempty(record.memberNameSnapshot, "$path.memberNameSnapshot")
            nonempty(record.groupNameSnapshot, "$path.groupNameSnapshot")
            nonempty(record.productNameSnapshot, "$path.productNameSnapshot")
            color(record.colorSnapshot, "$path.colorSnapshot")
            currency(record.currency, "$path.currency")
            // Zero and negative quantities both fail, while a zero unit price passed on the next
            // line is accepted.
            if (record.quantity <= 0) throw error("quantity", "quantity must be positive.", "$path.quantity")
            if (record.unitPriceMinor < 0) throw error("price", "unitPriceMinor must not be negative.", "$path.unitPriceMinor")
            // A null totalMinor is reported as an overflow of the per-record product.
            val total = record.totalMinor ?: throw error("overflow", "quantity × unitPriceMinor is too large.", path)
            try {
                // Math.addExact throws on overflow instead of wrapping, so a sum past
                // Int.MAX_VALUE or Long.MAX_VALUE becomes a ledger error at the path of the record
                // that crossed it.
                grandQuantity = Math.addExact(grandQuantity, record.quantity)
                grandTotals[record.currency] = Math.addExact(grandTotals[record.currency] ?: 0L, total)
            } catch (_: ArithmeticException) {
                throw error("overflow", "The ledger total is too large.", path)
            }
        }
        // validate also serializes the document to apply the size limit, so a document passed to
        // parse or encode is serialized at least once here.
        val encoded = JsonText.encode(encodeElement(document))
        if (encoded.toByteArray(Charsets.UTF_8).size > maximumDocumentBytes) {
            throw error("documentSize", "The ledger must not exceed 20 MB.", "$")
        }
    }

    /**
     * The category becomes the key suffix, so "date" yields the key "ledger.error.date".
     */
    private fun error(category: String, detail: String, path: String): LedgerError =
        LedgerError("ledger.error.$category", detail, path)

    @Throws(LedgerError::class)
    private fun nonempty(value: String, path: String) {
        // Trimming first means a value of only whitespace fails the same way as an empty one.
        if (value.trim().isEmpty()) throw error("emptyField", "This field must not be empty.", path)
    }

    @Throws(LedgerError::class)
    private fun unique(ids: List<String>, path: String) {
        val seen = mutableSetOf<String>()
        // The error names the index of the second occurrence: IDs ["a", "b", "a"] under "$.groups"
        // fail at "$.groups[2].id".
        ids.forEachIndexed { index, id ->
            if (!seen.add(id)) throw error("duplicateID", "Duplicate ID '$id'.", "$path[$index].id")
        }
    }

    @Throws(LedgerError::class)
    private fun reference(id: String, ids: Set<String>, path: String) {
        // Matching is exact and case-sensitive against the declared ID set.
        if (id !in ids) throw error("reference", "Referenced ID '$id' is not declared.", path)
    }

    @Throws(LedgerError::class)
    private fun color(value: String, path: String) {
        if (!colorPattern.matches(value)) throw error("color", "Use a six-digit RGB color such as #F28AAF.", path)
    }

    @Throws(LedgerError::class)
    private fun day(value: String, path: String) {
        // Any null result from LedgerDates.parse is reported as a date error.
        if (LedgerDates.parse(value) == null) throw error("date", "Use a valid Gregorian date in yyyy-MM-dd format.", path)
    }

    @Throws(LedgerError::class)
    private fun currency(value: String, path: String) {
        // Any code for which LedgerCurrency.fromCode returns null is rejected.
        if (LedgerCurrency.fromCode(value) == null) {
            throw error("currency", "Use JPY, CNY, TWD, HKD, USD, KRW, THB, IDR or MYR.", path)
        }
    }

    /**
     * Walks JPEG marker segments from the start-of-image marker up to the first start-of-scan and
     * returns true only if that scan is well formed and a frame header came before it; image data
     * after the scan header is not inspected.
     */
    private fun plausibleJPEG(data: ByteArray): Boolean {
        // Masks the signed Kotlin byte to 0..255 so comparisons with values like 0xFF work.
        fun byte(index: Int): Int = data[index].toInt() and 0xFF
        // Requires the SOI marker FF D8 at the start and the EOI marker FF D9 at the end, which
        // needs at least four bytes.
        if (data.size < 4 || byte(0) != 0xFF || byte(1) != 0xD8 ||
            byte(data.size - 2) != 0xFF || byte(data.size - 1) != 0xD9
        ) return false
        var index = 2
        var hasFrame = false
        // Start-of-frame markers C0 to CF, leaving out C4, C8 and CC, which the JPEG standard
        // assigns to Huffman tables, a reserved code and arithmetic conditioning.
        val startOfFrameMarkers = setOf(0xC0, 0xC1, 0xC2, 0xC3, 0xC5, 0xC6, 0xC7, 0xC9, 0xCA, 0xCB, 0xCD, 0xCE, 0xCF)
        // The bound keeps the walk off the final two EOI bytes.
        while (index < data.size - 2) {
            if (byte(index) != 0xFF) return false
            // Skips any run of FF fill bytes before the marker code.
            while (index < data.size && byte(index) == 0xFF) index += 1
            if (index >= data.size) return false
            val marker = byte(index)
            // index now points at the marker's two-byte length field.
            index += 1
            // TEM marker carries no length field
            if (marker == 0x01) continue
            // A stuffed zero, a second SOI, an early EOI or a restart marker cannot begin a
            // segment at this point.
            if (marker == 0x00 || marker == 0xD8 || marker == 0xD9 || marker in 0xD0..0xD7) {
                return false
            }
            // Both length bytes must lie before the trailing EOI.
            if (index + 2 > data.size - 2) return false
            // Big-endian length that counts its own two bytes: FF C0 00 11 gives 0 × 256 + 17 =
            // 17.
            val length = byte(index) * 256 + byte(index + 1)
            // The whole segment must end before the trailing EOI; a length under 2 could not even
            // cover itself.
            if (length < 2 || index + length > data.size - 2) return false
            if (marker in startOfFrameMarkers) {
                if (length < 8) return false
                // index + 2 holds the sample precision, so height, width and component count sit
                // at offsets 3 to 7 from the length field.
                val height = byte(index + 3) * 256 + byte(index + 4)
                val width = byte(index + 5) * 256 + byte(index + 6)
                val components = byte(index + 7)
                // Each frame component takes three bytes after the eight-byte header, so three
                // components need a length of at least 8 + 9 = 17.
                if (height <= 0 || width <= 0 ||
                    components <= 0 || length < 8 + components * 3
                ) return false
                hasFrame = true
            }
            // A start-of-scan must follow a frame header and list at least one component at two
            // bytes each after a six-byte header.
            if (marker == 0xDA) {
                if (!hasFrame || length < 6) return false
                val components = byte(index + 2)
                // The strict >= requires at least one byte of scan data between the scan header
                // and the EOI.
                if (components <= 0 || length < 6 + components * 2 || index + length >= data.size - 2) {
                    return false
                }
                return true
            }
            // Jumps past the segment, since length already includes its two length bytes.
            index += length
        }
        // Reached when the bytes run out before any start-of-scan is found.
        return false
    }

    // Keys are written in alphabetical order.
    internal fun encodeElement(document: LedgerDocument): JsonObject {
        // Optional fields that are null are left out instead of written as JSON null, and no
        // record total is written; decode reads no total either.
        val root = JObj()
        root.putArray("events", document.events.map { event ->
            val item = JObj()
            event.address?.let { item.put("address", it) }
            event.city?.let { item.put("city", it) }
            event.date?.let { item.put("date", it) }
            item.put("id", event.id)
            item.put("name", event.name)
            event.venue?.let { item.put("venue", it) }
            item.build()
        })
        root.putArray("groups", document.groups.map { group ->
            val item = JObj()
            item.put("id", group.id)
            group.isArchived?.let { item.put("isArchived", it) }
            item.put("name", group.name)
            item.build()
        })
        root.putArray("members", document.members.map { member ->
            val item = JObj()
            member.avatarJPEGBase64?.let { item.put("avatarJPEGBase64", it) }
            item.put("id", member.id)
            member.isArchived?.let { item.put("isArchived", it) }
            member.isFavorite?.let { item.put("isFavorite", it) }
            item.put("name", member.name)
            item.build()
        })
        root.putArray("memberships", document.memberships.map { membership ->
            val item = JObj()
            item.put("color", membership.color)
            item.put("groupID", membership.groupID)
            item.put("id", membership.id)
            membership.isArchived?.let { item.put("isArchived", it) }
            item.put("memberID", membership.memberID)
            item.putArray("prices", membership.prices.map { price ->
                val priceItem = JObj()
                priceItem.put("currency", price.currency)
                priceItem.put("productID", price.productID)
                priceItem.put("unitPriceMinor", price.unitPriceMinor)
                priceItem.build()
            })
            item.build()
        })
        root.putArray("products", document.products.map { product ->
            val item = JObj()
            item.put("id", product.id)
            item.put("name", product.name)
            item.build()
        })
        root.putArray("records", document.records.map { record ->
            val item = JObj()
            record.addressSnapshot?.let { item.put("addressSnapshot", it) }
            record.citySnapshot?.let { item.put("citySnapshot", it) }
            item.put("colorSnapshot", record.colorSnapshot)
            item.put("currency", record.currency)
            item.put("date", record.date)
            record.eventID?.let { item.put("eventID", it) }
            record.eventNameSnapshot?.let { item.put("eventNameSnapshot", it) }
            item.put("groupID", record.groupID)
            item.put("groupNameSnapshot", record.groupNameSnapshot)
            item.put("id", record.id)
            item.put("memberID", record.memberID)
            item.put("memberNameSnapshot", record.memberNameSnapshot)
            record.note?.let { item.put("note", it) }
            item.put("productID", record.productID)
            item.put("productNameSnapshot", record.productNameSnapshot)
            item.put("quantity", record.quantity)
            item.put("unitPriceMinor", record.unitPriceMinor)
            record.venueSnapshot?.let { item.put("venueSnapshot", it) }
            item.build()
        })
        // schemaVersion is put last among the root keys, after the arrays.
        root.put("schemaVersion", document.schemaVersion)
        return root.build()
    }

    private fun decode(root: JsonElement): LedgerDocument {
        // Reader failures become LedgerError values under the same ledger.error prefix used by
        // error().
        val reader = JsonReader("ledger.error") { key, detail, path -> LedgerError(key, detail, path) }
        val obj = reader.obj(root, "$")
        // Arguments are passed by position, so their order must follow each constructor's
        // parameter order; reordering a reader call silently swaps fields of the same type.
        return LedgerDocument(
            schemaVersion = reader.int(obj, "schemaVersion", "$"),
            groups = reader.array(obj, "groups", "$").mapIndexed { index, element ->
                val path = "$.groups[$index]"
                val item = reader.obj(element, path)
                LedgerGroup(reader.string(item, "id", path), reader.string(item, "name", path), reader.optionalBool(item, "isArchived", path))
            },
            members = reader.array(obj, "members", "$").mapIndexed { index, element ->
                val path = "$.members[$index]"
                val item = reader.obj(element, path)
                LedgerMember(reader.string(item, "id", path), reader.string(item, "name", path), reader.optionalString(item, "avatarJPEGBase64", path), reader.optionalBool(item, "isArchived", path), reader.optionalBool(item, "isFavorite", path))
            },
            memberships = reader.array(obj, "memberships", "$").mapIndexed { index, element ->
                val path = "$.memberships[$index]"
                val item = reader.obj(element, path)
                // Prices are decoded before their membership so the list can be passed directly to
                // the LedgerMembership constructor.
                val prices = reader.array(item, "prices", path).mapIndexed { priceIndex, priceElement ->
                    val pricePath = "$path.prices[$priceIndex]"
                    val price = reader.obj(priceElement, pricePath)
                    // unitPriceMinor is read as a Long here and in records, and quantity as an
                    // Int, matching the Long and Int sums in validate.
                    LedgerPrice(reader.string(price, "productID", pricePath), reader.string(price, "currency", pricePath), reader.long(price, "unitPriceMinor", pricePath))
                }
                LedgerMembership(
                    reader.string(item, "id", path), reader.string(item, "memberID", path), reader.string(item, "groupID", path), reader.string(item, "color", path),
                    prices,
                    reader.optionalBool(item, "isArchived", path),
                )
            },
            products = reader.array(obj, "products", "$").mapIndexed { index, element ->
                val path = "$.products[$index]"
                val item = reader.obj(element, path)
                LedgerProduct(reader.string(item, "id", path), reader.string(item, "name", path))
            },
            events = reader.array(obj, "events", "$").mapIndexed { index, element ->
                val path = "$.events[$index]"
                val item = reader.obj(element, path)
                LedgerEvent(reader.string(item, "id", path), reader.string(item, "name", path), reader.optionalString(item, "date", path), reader.optionalString(item, "city", path), reader.optionalString(item, "venue", path), reader.optionalString(item, "address", path))
            },
            records = reader.array(obj, "records", "$").mapIndexed { index, element ->
                val path = "$.records[$index]"
                val item = reader.obj(element, path)
                // The record takes eighteen positional values; only id, date, the three IDs,
                // quantity, unitPriceMinor, currency, the three name snapshots and colorSnapshot
                // are read as required.
                LedgerRecord(
                    reader.string(item, "id", path), reader.string(item, "date", path), reader.string(item, "memberID", path), reader.string(item, "groupID", path),
                    reader.string(item, "productID", path), reader.int(item, "quantity", path), reader.long(item, "unitPriceMinor", path), reader.string(item, "currency", path),
                    reader.optionalString(item, "eventID", path), reader.string(item, "memberNameSnapshot", path), reader.string(item, "groupNameSnapshot", path), reader.string(item, "productNameSnapshot", path), reader.string(item, "colorSnapshot", path),
                    reader.optionalString(item, "eventNameSnapshot", path), reader.optionalString(item, "citySnapshot", path), reader.optionalString(item, "venueSnapshot", path), reader.optionalString(item, "addressSnapshot", path), reader.optionalString(item, "note", path),
                )
            },
        )
    }
}
