/*
 * Callback that adds its event's id to the selection or removes it, then reports the new set.
 */
package com.gallanex.kit.ui.schedule

import com.gallanex.kit.core.FestivalEvent

internal class ToggleEventSelection(
    private val onSelection: (Set<String>) -> Unit,
    private val selection: Set<String>,
    private val event: FestivalEvent,
) : () -> Unit {
    override fun invoke() {
        val picked = event.id in selection
        // E.g. {a, b} with id b reports {a}; with id c it reports {a, b, c}.
        onSelection(if (picked) selection - event.id else selection + event.id)
    }
}
