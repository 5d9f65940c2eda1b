package com.gallanex.kit.ui.agenda

// Maps a list index to the key of the zone at that index.
class AgendaTimeZoneKeys(
    private val key: (String) -> Any,
    private val items: List<String>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws; key must give each zone its own value.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
