/*
 * Copies a document, dropping entries whose id appears in the given set.
 */
package com.gallanex.kit.core

fun AgendaDocument.deletingEntries(ids: Set<String>): AgendaDocument =
    copy(entries = entries.filter { it.id !in ids })
