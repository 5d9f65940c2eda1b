package com.gallanex.kit.core

/**
 * A problem found in a ledger document: a lookup key, a human-readable
 * detail, and the path within the document where it was found.
 */
data class LedgerError(
    override val key: String,
    override val detail: String,
    override val path: String,
) : Exception("$path: $detail"),
    KitIssue
