/*
 * Adapts a per-zone content type function into an index-based lookup for lazy lists.
 */
package com.gallanex.kit.ui.agenda

class AgendaTimeZoneContentTypes(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
