package com.gallanex.kit.ui.agenda

// Click handler of a time zone row: selects the zone, then closes the picker.
internal class AgendaTimeZoneSelect(
    private val onSelect: (String) -> Unit,
    private val zone: String,
    private val onClose: () -> Unit,
) : Function0<Unit> {
    /**
     * onSelect runs before onClose, so the zone is passed on before the picker closes.
     */
    override fun invoke() {
        onSelect(zone)
        onClose()
    }
}
