/*
 * A member record where a null archived or favorite flag reads as active and not favorited.
 */
package com.gallanex.kit.core

data class LedgerMember(
    val id: String,
    val name: String,
    val avatarJPEGBase64: String? = null,
    val isArchived: Boolean? = null,
    val isFavorite: Boolean? = null
) {
    val isActive: Boolean
        get() = isArchived != true

    val isFavorited: Boolean
        get() = isFavorite == true
}
