/*
 * Click action for a city: hands the city to onSelect first, then calls onClose.
 */
package com.gallanex.kit.ui.agenda

import com.gallanex.kit.core.AgendaCity

internal class AgendaCityClick(
    private val onSelect: (AgendaCity) -> Unit,
    private val city: AgendaCity,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelect(city)
        onClose()
    }
}
