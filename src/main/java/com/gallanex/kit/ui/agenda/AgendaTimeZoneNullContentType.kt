package com.gallanex.kit.ui.agenda

/**
 * Returns null for every zone, so all rows share one content type.
 */
object AgendaTimeZoneNullContentType : Function1<String, Void?> {
    override fun invoke(it: String): Void? = null
}
