/*
 * Owns the ledger document plus three flags: whether it is the demo, whether the user has edited
 * it, and a memory of recently added prices. All of these are persisted together in one
 * ledger.json envelope. A missing file starts the store with the demo ledger. Otherwise the
 * envelope is decoded, and any failure marks the file unreadable so persist backs it up later.
 * Every change is validated by persist, written, and only then copied into state. transaction and
 * the public wrappers report failures through storageError or thrown errors. The catalog upserts
 * refuse inactive rows and rows that point at inactive members or groups.
 */
package com.gallanex.kit.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.gallanex.kit.core.JObj
import com.gallanex.kit.core.JsonText
import com.gallanex.kit.core.KitIssue
import com.gallanex.kit.core.KitJson
import com.gallanex.kit.core.LedgerDemo
import com.gallanex.kit.core.LedgerDocument
import com.gallanex.kit.core.LedgerError
import com.gallanex.kit.core.LedgerEvent
import com.gallanex.kit.core.LedgerGroup
import com.gallanex.kit.core.LedgerImporter
import com.gallanex.kit.core.LedgerMember
import com.gallanex.kit.core.LedgerMembership
import com.gallanex.kit.core.LedgerPrice
import com.gallanex.kit.core.LedgerPriceSuggestions
import com.gallanex.kit.core.LedgerProduct
import com.gallanex.kit.core.LedgerRecord
import com.gallanex.kit.core.LedgerRecordDeletion
import com.gallanex.kit.core.activeGroups
import com.gallanex.kit.core.activeMembers
import com.gallanex.kit.core.activeMemberships
import com.gallanex.kit.core.deletingGroup
import com.gallanex.kit.core.deletingGroups
import com.gallanex.kit.core.deletingMember
import com.gallanex.kit.core.deletingMembers
import com.gallanex.kit.core.deletingRecords
import com.gallanex.kit.i18n.L10n
import java.io.IOException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Wraps the ledger document with the demo and price-memory state that must be saved with it.
 */
class LedgerStore(context: Context) {
    private val file = KitFiles.directory(context).resolve("ledger.json")
    var document by mutableStateOf(LedgerDocument(products = LedgerDocument.defaultProducts)); private set
    var isDemo by mutableStateOf(false); private set
    var storageError by mutableStateOf<String?>(null)
    var lastAddedPrices by mutableStateOf<List<LedgerPrice>>(emptyList()); private set
    private var unreadableFile = false
    /**
     * Becomes true once any transaction runs on a demo ledger, which stops imports and loadDemo
     * from silently discarding those edits.
     */
    private var hasUserEdits = false
    /**
     * Only an untouched demo may be replaced wholesale; once edited or replaced by real data,
     * imports merge instead.
     */
    val canReplaceDemo get() = isDemo && !hasUserEdits

    init {
        if (!file.exists()) {
            document = LedgerDemo.document()
            isDemo = true
            lastAddedPrices = LedgerPriceSuggestions.seededPrices(document.records)
            try {
                persist(document, demo = true, userEdits = false, prices = lastAddedPrices)
            } catch (error: Exception) {
                storageError = error.message()
            }
        } else try {
            // The envelope must be a JSON object with a document field, which is re-encoded and
            // passed through LedgerImporter.parse.
            val root = KitJson.parse(file.readText())?.jsonObject ?: error("Unreadable ledger state")
            val candidate = LedgerImporter.parse(
                JsonText.encode(root["document"] ?: error("Missing ledger document")),
            )
            // The demo marker is required, while hasUserEdits is optional and reads as false when
            // missing.
            val marker = (root["isDemo"] as? JsonPrimitive)?.content ?: error("Missing demo marker")
            document = candidate
            isDemo = marker == "true"
            hasUserEdits = (root["hasUserEdits"] as? JsonPrimitive)?.content == "true"
            // A missing or null price list is rebuilt from the stored records instead of failing
            // the load.
            lastAddedPrices = root.decodePrices()
                ?: LedgerPriceSuggestions.seededPrices(candidate.records)
        } catch (error: Exception) {
            unreadableFile = true
            // Any failure above leaves document as the default-products ledger and sets
            // unreadableFile, so the bad file is kept until the next write.
            storageError = L10n.text("settings.readError") + "\n" + error.message()
        }
    }

    @Throws(LedgerError::class, IOException::class)
    fun transaction(update: (LedgerDocument) -> LedgerDocument) {
        // The public form keeps the current price memory unchanged.
        transaction(update, lastAddedPrices)
    }

    @Throws(LedgerError::class, IOException::class)
    private fun transaction(
        update: (LedgerDocument) -> LedgerDocument,
        prices: List<LedgerPrice>,
    ) {
        val updated = update(document)
        // Any change to a demo ledger counts as a user edit, so after one commit canReplaceDemo
        // turns false.
        val userEdits = hasUserEdits || isDemo
        // Writing first means a thrown LedgerError or IOException leaves every field as it was.
        persist(updated, isDemo, userEdits, prices)
        document = updated
        hasUserEdits = userEdits
        lastAddedPrices = prices
        storageError = null
    }

    fun commit(update: (LedgerDocument) -> LedgerDocument): Boolean = try {
        transaction(update)
        true
    } catch (error: Exception) {
        storageError = error.message()
        false
    }

    fun importDocument(incoming: LedgerDocument): Boolean = try {
        val replaceDemo = canReplaceDemo
        // An untouched demo is swapped for the validated incoming ledger; in every other case the
        // incoming data is merged into the current one.
        val merged = if (replaceDemo) incoming.also { LedgerImporter.validate(it) } else document.merging(incoming)
        val demo = isDemo && !replaceDemo
        // Example: an untouched demo ends with isDemo and hasUserEdits both false and prices
        // seeded from the imported records. An edited demo stays a demo with hasUserEdits true. A
        // real ledger keeps isDemo false and clears hasUserEdits.
        val userEdits = demo && hasUserEdits
        val prices = if (replaceDemo) LedgerPriceSuggestions.seededPrices(merged.records) else lastAddedPrices
        persist(merged, demo, userEdits, prices)
        document = merged
        isDemo = demo
        hasUserEdits = userEdits
        lastAddedPrices = prices
        storageError = null
        true
    } catch (error: Exception) {
        storageError = error.message()
        false
    }

    fun loadDemo(): Boolean {
        // The demo may load over an untouched demo or over a ledger with no groups, members,
        // memberships, records or events. In that case the products must be empty or exactly the
        // defaults.
        if (!canReplaceDemo && !(document.groups.isEmpty() && document.members.isEmpty() &&
                document.memberships.isEmpty() && document.records.isEmpty() &&
                document.events.isEmpty() &&
                (document.products.isEmpty() || document.products == LedgerDocument.defaultProducts))
            ) {
            storageError = L10n.text("ledger.demoRequiresEmpty")
            return false
        }
        return try {
            val candidate = LedgerDemo.document()
            val prices = LedgerPriceSuggestions.seededPrices(candidate.records)
            persist(candidate, true, false, prices)
            document = candidate
            isDemo = true
            hasUserEdits = false
            lastAddedPrices = prices
            storageError = null
            true
        } catch (error: Exception) {
            storageError = error.message()
            false
        }
    }
    /**
     * The group must be active, and an existing row with the same id must also be active. A new id
     * passes because null is not false.
     */
    fun upsertGroup(value: LedgerGroup) = if (value.isActive && document.groups.firstOrNull { it.id == value.id }?.isActive != false) {
        commit { it.copy(groups = upsertBy(value, it.groups) { row -> row.id }) }
    } else unavailableCatalog()
    fun upsertMember(value: LedgerMember) = if (value.isActive && document.members.firstOrNull { it.id == value.id }?.isActive != false) {
        commit { it.copy(members = upsertBy(value, it.members) { row -> row.id }) }
    } else unavailableCatalog()
    /**
     * Besides active rows, the membership must point at an active member and an active group.
     */
    fun upsertMembership(value: LedgerMembership) = if (value.isActive &&
        document.memberships.firstOrNull { it.id == value.id }?.isActive != false &&
        document.activeMembers.any { it.id == value.memberID } &&
        document.activeGroups.any { it.id == value.groupID }
    ) {
        commit { it.copy(memberships = upsertBy(value, it.memberships) { row -> row.id }) }
    } else unavailableCatalog()
    fun upsertProduct(value: LedgerProduct) = commit { it.copy(products = upsertBy(value, it.products) { row -> row.id }) }
    fun upsertEvent(value: LedgerEvent) = commit { it.copy(events = upsertBy(value, it.events) { row -> row.id }) }
    /**
     * Saves a member and its membership in one write, and only when the membership belongs to that
     * member and targets an active group.
     */
    fun saveMember(value: LedgerMember, membership: LedgerMembership) = if (
        value.isActive && membership.isActive && membership.memberID == value.id &&
        document.members.firstOrNull { it.id == value.id }?.isActive != false &&
        document.memberships.firstOrNull { it.id == membership.id }?.isActive != false &&
        document.activeGroups.any { it.id == membership.groupID }
    ) {
        commit {
            it.copy(
                members = upsertBy(value, it.members) { row -> row.id },
                memberships = upsertBy(membership, it.memberships) { row -> row.id },
            )
        }
    } else unavailableCatalog()
    fun saveRecord(value: LedgerRecord): Boolean {
        val existing = document.records.firstOrNull { it.id == value.id }
        // For a new record existing is null, so the membership check always runs; an edit checks
        // it only when its member or group changes.
        if (existing?.memberID != value.memberID || existing?.groupID != value.groupID) {
            if (document.activeMemberships.none {
                    it.memberID == value.memberID && it.groupID == value.groupID
                }
            ) return unavailableCatalog()
        }
        // Only newly added records update the price memory; editing a record keeps the previous
        // suggestions.
        val prices = if (existing == null) {
            LedgerPriceSuggestions.remembering(
                LedgerPrice(value.productID, value.currency, value.unitPriceMinor),
                lastAddedPrices,
            )
        } else {
            lastAddedPrices
        }
        return try {
            transaction({ it.copy(records = upsertBy(value, it.records) { row -> row.id }) }, prices)
            true
        } catch (error: Exception) {
            storageError = error.message()
            false
        }
    }
    fun deleteRecord(id: String) = commit { it.copy(records = it.records.filter { row -> row.id != id }) }
    /**
     * An empty id set short-circuits to true without committing or writing.
     */
    fun deleteRecords(ids: Set<String>) = ids.isEmpty() || commit { it.deletingRecords(ids) }
    fun deleteMembers(ids: Set<String>) = ids.isEmpty() || commit { it.deletingMembers(ids) }
    fun deleteGroups(ids: Set<String>) = ids.isEmpty() || commit { it.deletingGroups(ids) }
    fun deleteMember(id: String) = commit { it.deletingMember(id) }
    fun deleteGroup(id: String) = commit { it.deletingGroup(id) }
    /**
     * What deleting these records would remove, every record by default; null when none matches,
     * so no confirmation is asked for nothing.
     */
    fun prepareDeletion(ids: Set<String> = document.records.map { it.id }.toSet()) =
        LedgerRecordDeletion(document.records, ids).takeIf { it.recordCount > 0 }
    /**
     * The ledger in the importer's format, for a backup file.
     */
    fun exportBackup(): Result<String> = runCatching { LedgerImporter.encode(document) }
    /**
     * Sets the localized catalog error and returns false, so callers can return its result
     * directly.
     */
    private fun unavailableCatalog(): Boolean {
        storageError = L10n.text("ledger.catalogUnavailable")
        return false
    }

    @Throws(LedgerError::class, IOException::class)
    private fun persist(
        candidate: LedgerDocument,
        demo: Boolean,
        userEdits: Boolean,
        prices: List<LedgerPrice> = lastAddedPrices,
    ) {
        // Validation runs before any file is touched, so a document the importer would reject is
        // never written and the unreadable backup is not triggered.
        LedgerImporter.validate(candidate)
        // Set the unreadable file aside before it gets overwritten
        if (unreadableFile && file.exists()) {
            KitFiles.backUpUnreadable(file)
            unreadableFile = false
        }
        // The envelope stores the document in the importer's element form beside the demo flags
        // and the price memory, matching what init and decodePrices read back.
        val root = JObj().apply {
            putElement("document", LedgerImporter.encodeElement(candidate))
            put("hasUserEdits", userEdits)
            put("isDemo", demo)
            putArray(
                "lastAddedPrices",
                prices.map { price ->
                    JObj().apply {
                        put("currency", price.currency)
                        put("productID", price.productID)
                        put("unitPriceMinor", price.unitPriceMinor)
                    }.build()
                },
            )
        }.build()
        KitFiles.writeAtomic(file, JsonText.encode(root).toByteArray(Charsets.UTF_8))
    }

    private fun JsonObject.decodePrices(): List<LedgerPrice>? {
        // A missing or JSON null price list returns null so the caller can seed prices.
        val element = this["lastAddedPrices"] ?: return null
        if (element is JsonNull) return null
        // A value that is not an array, or any malformed element, throws, which makes the whole
        // load fail.
        return (element as? JsonArray)?.map { priceElement ->
            val priceObject = priceElement.jsonObject
            val currency = (priceObject["currency"] as? JsonPrimitive)
                ?.takeIf(JsonPrimitive::isString)?.content
                ?: error("Invalid price memory")
            val productID = (priceObject["productID"] as? JsonPrimitive)
                ?.takeIf(JsonPrimitive::isString)?.content
                ?: error("Invalid price memory")
            // The price must be a non-string number that fits a Long. For example, 150 is
            // accepted, while "150" and 1.5 are rejected.
            val price = (priceObject["unitPriceMinor"] as? JsonPrimitive)
                ?.takeUnless(JsonPrimitive::isString)
                ?.content?.toLongOrNull()
                ?: error("Invalid price memory")
            LedgerPrice(productID, currency, price)
        } ?: error("Invalid price memory")
    }

    private fun Exception.message() = if (this is KitIssue) "${L10n.text(key)}\n$path" else message ?: toString()
}

/**
 * Replaces the first element whose id matches value, keeping its position; otherwise appends.
 * Example: with ids [a, b], value b gives [a, b'] and value c gives [a, b, c].
 */
internal fun <T> upsertBy(value: T, array: List<T>, idOf: (T) -> String): List<T> {
    val index = array.indexOfFirst { idOf(it) == idOf(value) }
    return if (index >= 0) array.toMutableList().also { it[index] = value } else array + value
}
