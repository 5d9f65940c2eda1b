/*
 * Content type function that returns null for every zone, leaving all rows one type.
 */
package com.gallanex.kit.ui.agenda

object AgendaTimeZoneNullContentType : (String) -> Nothing? {
    override fun invoke(zone: String): Nothing? = null
}
