/*
 * Click action for a place: hands the place to onSelect first, then calls onClose.
 */
package com.gallanex.kit.ui.agenda

import com.gallanex.kit.core.AgendaPlace

internal class AgendaPlaceClick(
    private val onSelect: (AgendaPlace) -> Unit,
    private val place: AgendaPlace,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelect(place)
        onClose()
    }
}
