package com.gallanex.kit.ui.ledger

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.gallanex.kit.core.FestivalEvent
import com.gallanex.kit.core.LedgerEvent
import com.gallanex.kit.core.LedgerMembership
import com.gallanex.kit.core.LedgerRecord
import com.gallanex.kit.core.Venue
import com.gallanex.kit.core.getActiveMemberships
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.data.ScheduleStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.KitSheet
import com.gallanex.kit.ui.theme.KitPalette
import com.gallanex.kit.ui.theme.kitPalette
import java.time.LocalDate

private fun onEventIdPicked(
    store: LedgerStore,
    eventID: MutableState<String>,
    eventName: MutableState<String>,
    eventCity: MutableState<String>,
    eventVenue: MutableState<String>,
    eventAddress: MutableState<String>,
    id: String,
) {
    // The id is kept even when no ledger event matches, and the other fields are then cleared to
    // empty strings.
    eventID.value = id
    val event = store.document.events.firstOrNull { it.id == id }
    eventName.value = event?.name.orEmpty()
    eventCity.value = event?.city.orEmpty()
    eventVenue.value = event?.venue.orEmpty()
    eventAddress.value = event?.address.orEmpty()
    if (event == null)
        eventName.value = ""
}

@Composable
private fun ColumnScope.eventMenuItems(
    scheduleStore: ScheduleStore,
    ledgerStore: LedgerStore,
    palette: KitPalette,
    eventMenuExpanded: MutableState<Boolean>,
    date: MutableState<LocalDate>,
    eventID: MutableState<String>,
    eventName: MutableState<String>,
    eventCity: MutableState<String>,
    eventVenue: MutableState<String>,
    eventAddress: MutableState<String>,
) {
    // Each venue of each scheduled event gets its own menu item.
    scheduleStore.document.events.forEach { event ->
        event.venues.forEach { venue ->
            DropdownMenuItem(
                text = { Text("${event.name} · ${venue.name}", color = palette.ink) },
                onClick = remember(event, venue, ledgerStore) {
                    {
                        applyVenueChoice(
                            event,
                            venue,
                            ledgerStore,
                            eventMenuExpanded,
                            date,
                            eventID,
                            eventName,
                            eventCity,
                            eventVenue,
                            eventAddress,
                        )
                    }
                },
            )
        }
    }
}

private fun applyVenueChoice(
    event: FestivalEvent,
    venue: Venue,
    ledgerStore: LedgerStore,
    eventMenuExpanded: MutableState<Boolean>,
    date: MutableState<LocalDate>,
    eventID: MutableState<String>,
    eventName: MutableState<String>,
    eventCity: MutableState<String>,
    eventVenue: MutableState<String>,
    eventAddress: MutableState<String>,
) {
    eventMenuExpanded.value = false
    // The byte length of the event id keeps the joined event and venue ids unambiguous.
    val id = "schedule:${event.id.toByteArray(Charsets.UTF_8).size}:${event.id}${venue.id}"
    val ledgerEvent = LedgerEvent(
        id,
        event.name,
        LedgerPresentation.calendar.format(date.value),
        event.city,
        venue.name,
    )
    // The form fields change only when the upsert succeeds. On failure the menu is already closed
    // and the previous event stays selected.
    if (ledgerStore.upsertEvent(ledgerEvent)) {
        eventID.value = ledgerEvent.id
        eventName.value = ledgerEvent.name
        eventCity.value = ledgerEvent.city.orEmpty()
        eventVenue.value = ledgerEvent.venue.orEmpty()
        eventAddress.value = ledgerEvent.address.orEmpty()
    }
}

private fun onDateChanged(
    record: LedgerRecord?,
    date: MutableState<LocalDate>,
    ledgerStore: LedgerStore,
    unitPrice: MutableState<String>,
    quantity: MutableState<String>,
    unitSymbol: MutableState<String>,
    priceCurrency: MutableState<String>,
    newDate: LocalDate,
) {
    date.value = newDate
    // Only a new record gets its price prefilled when the date changes, so editing a record never
    // overwrites its stored price. The record passed on here is therefore always null.
    if (record == null) {
        prefillPrice(
            ledgerStore,
            record,
            date,
            unitPrice,
            quantity,
            unitSymbol,
            priceCurrency,
        )
    }
}

private fun onEventIdChanged(
    ledgerStore: LedgerStore,
    eventID: MutableState<String>,
    eventName: MutableState<String>,
    eventCity: MutableState<String>,
    eventVenue: MutableState<String>,
    eventAddress: MutableState<String>,
    id: String,
) {
    eventID.value = id
    // An unknown id clears the name, city, venue and address to empty strings.
    val event = ledgerStore.document.events.firstOrNull { it.id == id }
    eventName.value = event?.name.orEmpty()
    eventCity.value = event?.city.orEmpty()
    eventVenue.value = event?.venue.orEmpty()
    eventAddress.value = event?.address.orEmpty()
}

private fun confirmDelete(
    ledgerStore: LedgerStore,
    record: LedgerRecord,
    onDeleted: () -> Unit,
    confirmDeletion: MutableState<Boolean>,
    storageError: MutableState<String?>,
) {
    // The confirmation closes whatever the outcome. A failed delete shows the store's error and
    // does not call onDeleted.
    confirmDeletion.value = false
    if (ledgerStore.deleteRecord(record.id))
        onDeleted()
    else
        storageError.value = ledgerStore.storageError
}

private fun membershipLabel(store: LedgerStore, membership: LedgerMembership?): String {
    membership ?: return ""
    val member = store.document.members.firstOrNull { it.id == membership.memberID }?.name.orEmpty()
    val group = store.document.groups.firstOrNull { it.id == membership.groupID }?.name.orEmpty()
    // A membership that is no longer active keeps its label but gains the deleted suffix. A
    // missing member or group name becomes empty, giving a label like " · group".
    val deleted = if (membership.id in getActiveMemberships(store.document).map { it.id })
        ""
    else
        " · ${L10n.text("ledger.deleted")}"
    return "$member · $group$deleted"
}

@Composable
private fun LedgerMembershipSelection(
    store: LedgerStore,
    record: LedgerRecord?,
    selected: String,
    onSelect: (String) -> Unit,
    onClose: () -> Unit,
) {
    val palette = kitPalette()
    KitSheet(L10n.text("ledger.chooseMember"), onClose) {
        // Only active memberships are offered, so an inactive membership can be shown but not
        // picked again.
        getActiveMemberships(store.document).forEach { membership ->
            DropdownMenuItem(
                text = { Text(membershipLabel(store, membership), color = palette.ink) },
                onClick = {
                    onSelect(membership.id)
                    onClose()
                },
                leadingIcon = if (membership.id == selected) {
                    { Icon(Icons.Default.Check, contentDescription = null) }
                } else null,
            )
        }
    }
}
