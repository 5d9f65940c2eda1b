/*
 * An exception that is also a KitIssue, with message "path: detail".
 */
package com.gallanex.kit.core

data class DiaryError(
    override val key: String,
    override val detail: String,
    override val path: String,
) : Exception("$path: $detail"), KitIssue
