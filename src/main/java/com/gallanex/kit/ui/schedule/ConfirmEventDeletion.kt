/*
 * Callback that, when run, stores its event in shared Compose state as the one awaiting deletion.
 */
package com.gallanex.kit.ui.schedule

import androidx.compose.runtime.MutableState
import com.gallanex.kit.core.FestivalEvent

internal class ConfirmEventDeletion(
    private val event: FestivalEvent,
    private val pendingDeletion: MutableState<FestivalEvent?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeletion.value = event
    }
}
