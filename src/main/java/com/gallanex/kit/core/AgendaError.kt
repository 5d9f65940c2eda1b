/*
 * Agenda issue exception whose message reads path, colon, then detail.
 */
package com.gallanex.kit.core

public data class AgendaError(
    override val key: String,
    override val detail: String,
    override val path: String,
) : Exception("$path: $detail"), KitIssue
