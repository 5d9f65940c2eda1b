package com.gallanex.kit.core

data class LedgerDocument(
    val schemaVersion: Int = 1,
    val groups: List<LedgerGroup> = emptyList(),
    val members: List<LedgerMember> = emptyList(),
    val memberships: List<LedgerMembership> = emptyList(),
    val products: List<LedgerProduct> = emptyList(),
    val events: List<LedgerEvent> = emptyList(),
    val records: List<LedgerRecord> = emptyList(),
) {
    /**
     * Union with an incoming document.
     *
     * Reference and membership data is reconciled by id (incoming wins); the
     * incoming records are appended, but the same id carrying different contents
     * is an error — a record is never silently replaced, in either direction.
     * Both inputs and the result are validated, so an invalid document fails
     * the whole merge.
     */
    @Throws(LedgerError::class)
    fun merging(incoming: LedgerDocument): LedgerDocument {
        LedgerImporter.validate(this)
        LedgerImporter.validate(incoming)

        // Conflicts are checked before anything is built, so a failure returns no partial result.
        // A record equal field-for-field to the existing one passes.
        val existing = records.associateBy { it.id }
        for (record in incoming.records) {
            val current = existing[record.id]
            if (current != null && current != record) {
                throw LedgerError(
                    key = "ledger.error.recordConflict",
                    detail = "Record '${record.id}' already exists with different contents. " +
                        "Edit it in the app, or use a new ID for a new purchase.",
                    path = "$.records[id=${record.id}]",
                )
            }
        }
        // Records already present unchanged are skipped, so importing the same document twice adds
        // nothing.
        val knownRecordIds = records.map { it.id }.toSet()

        // Existing items whose id appears in incoming are dropped and incoming is appended, so
        // replaced items move to the end: [a, b, c] with [b'] gives [a, c, b'].
        fun <T> upsert(current: List<T>, incoming: List<T>, idOf: (T) -> String): List<T> {
            val replaced = incoming.map(idOf).toSet()
            return current.filterNot { idOf(it) in replaced } + incoming
        }

        // schemaVersion comes from neither input; the result takes the default.
        return LedgerDocument(
            groups = upsert(groups, incoming.groups) { it.id },
            members = upsert(members, incoming.members) { it.id },
            memberships = upsert(memberships, incoming.memberships) { it.id },
            products = upsert(products, incoming.products) { it.id },
            events = upsert(events, incoming.events) { it.id },
            records = records + incoming.records.filterNot { it.id in knownRecordIds },
        ).also { LedgerImporter.validate(it) }
    }

    companion object {
        @JvmField
        val defaultProducts = listOf(
            LedgerProduct("cheki", "Cheki"),
            LedgerProduct("wide-cheki", "WIDE Cheki"),
            LedgerProduct("phone-photo", "Phone photo"),
        )
    }
}
