package com.gallanex.kit.core

/**
 * A problem found in a document: a localization key, English detail text and the JSON path where
 * it was found. Stores show the key's text and the path.
 */
interface KitIssue {
    val key: String
    val detail: String
    val path: String
}
