package com.gallanex.kit.ui.ledger

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.gallanex.kit.core.LedgerCurrency
import com.gallanex.kit.core.LedgerPriceSuggestions
import com.gallanex.kit.core.LedgerRecord
import com.gallanex.kit.core.preferredRecordMembership
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.data.ScheduleStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.KitAlert
import com.gallanex.kit.ui.common.KitDatePickerDialog
import com.gallanex.kit.ui.common.KitSheet
import com.gallanex.kit.ui.theme.kitPalette

@Composable
fun LedgerRecordEditor(
    store: LedgerStore,
    scheduleStore: ScheduleStore,
    date: String,
    record: LedgerRecord?,
    onClose: () -> Unit
) {
    val palette = kitPalette()
    val document = store.document
    val initialMembership = preferredRecordMembership(document, record)
    // Empty when there is no record and no products, so the lookup of product finds nothing and
    // yields null.
    val initialProductID = record?.productID ?: document.products.firstOrNull()?.id.orEmpty()
    val initialDate = record?.date ?: date
    val initialCurrency = record?.currency
        ?: LedgerPriceSuggestions.currency(document, initialMembership, initialProductID, initialDate, store.lastAddedPrices)
    // The price suggestion takes initialCurrency, so the currency must be settled before the price
    // is. An existing record's own values always win over suggestions.
    val initialPrice = record?.unitPriceMinor
        ?: LedgerPriceSuggestions.price(document, initialMembership, initialProductID, initialCurrency, initialDate, store.lastAddedPrices).unitPriceMinor
    // remember has no keys, so these fields take their initial values on the first composition
    // only. A later change to record or date does not reset what the user has typed.
    val dateValue = remember { mutableStateOf(LedgerPresentation.date(initialDate)) }
    val membershipID = remember { mutableStateOf(initialMembership?.id.orEmpty()) }
    val productID = remember { mutableStateOf(initialProductID) }
    val currencyCode = remember { mutableStateOf(initialCurrency) }
    // Quantity is held as text and defaults to 1. Zero, negative or non-numeric input leaves
    // totalMinor null.
    val quantity = remember { mutableStateOf((record?.quantity ?: 1).toString()) }
    // An unknown currency code falls back to JPY for formatting only. currencyCode still keeps the
    // raw code.
    val priceText = remember { mutableStateOf((LedgerCurrency.fromCode(initialCurrency) ?: LedgerCurrency.JPY).priceText(initialPrice)) }
    val eventID = remember { mutableStateOf(record?.eventID.orEmpty()) }
    val eventNameSnapshot = remember { mutableStateOf(record?.eventNameSnapshot.orEmpty()) }
    val cityName = remember { mutableStateOf(record?.citySnapshot.orEmpty()) }
    val eventVenue = remember { mutableStateOf(record?.venueSnapshot.orEmpty()) }
    val eventAddress = remember { mutableStateOf(record?.addressSnapshot.orEmpty()) }
    val note = remember { mutableStateOf(record?.note.orEmpty()) }
    val localError = remember { mutableStateOf<String?>(null) }
    val datePickerOpen = remember { mutableStateOf(false) }
    val groupPickerOpen = remember { mutableStateOf(false) }
    val memberEditorOpen = remember { mutableStateOf(false) }
    val productEditorOpen = remember { mutableStateOf(false) }
    val eventEditorOpen = remember { mutableStateOf(false) }
    val deleteConfirmationOpen = remember { mutableStateOf(false) }

    // An empty or stale membershipID resolves to null here, and member and group then resolve to
    // null as well.
    val membership = store.document.memberships.firstOrNull { it.id == membershipID.value }
    val member = store.document.members.firstOrNull { it.id == membership?.memberID }
    val group = store.document.groups.firstOrNull { it.id == membership?.groupID }
    val product = store.document.products.firstOrNull { it.id == productID.value }
    // The same JPY fallback applies to parsing, so the price text is read with the currency it was
    // displayed in.
    val currencyValue = LedgerCurrency.fromCode(currencyCode.value) ?: LedgerCurrency.JPY
    // Commas become dots so "12,50" and "12.50" parse the same way, whichever decimal separator
    // was typed.
    val priceMinor = currencyValue.parsePrice(priceText.value.replace(',', '.'))
    val quantityValue = quantity.value.toIntOrNull()
    // Null when the inputs are invalid or the total overflows.
    val totalMinor = if (quantityValue != null && quantityValue > 0 && priceMinor != null) {
        // Worked example: priceMinor 1500 with quantity 3 gives 4500. multiplyExact throws instead
        // of wrapping on overflow, and runCatching turns that into null.
        runCatching { Math.multiplyExact(priceMinor, quantityValue.toLong()) }.getOrNull()
    } else {
        null
    }

    KitSheet(
        title = L10n.text(if (record == null) "ledger.newRecord" else "ledger.editRecord"),
        onClose = onClose
    ) {
        LedgerRecordEditorContent(palette, store, quantityValue, priceMinor, totalMinor, record, onClose, datePickerOpen, dateValue, member, group, membership, groupPickerOpen, memberEditorOpen, product, productID, membershipID, currencyCode, priceText, productEditorOpen, quantity, currencyValue, scheduleStore, eventID, eventNameSnapshot, cityName, eventVenue, eventAddress, eventEditorOpen, note, localError, deleteConfirmationOpen)
    }

    if (datePickerOpen.value) {
        KitDatePickerDialog(
            date = dateValue.value,
            onDateSelected = { selectRecordDate(record, dateValue, store, membershipID, productID, currencyCode, priceText, it) },
            onDismiss = { datePickerOpen.value = false }
        )
    }
    if (groupPickerOpen.value) {
        LedgerMembershipSelection(
            store = store,
            record = record,
            selectedID = membershipID.value,
            onSelect = { membershipID.value = it; prefillPrice(store, record, dateValue, membershipID, productID, currencyCode, priceText, true) },
            onClose = { groupPickerOpen.value = false }
        )
    }
    if (memberEditorOpen.value) {
        LedgerMemberEditor(
            store = store,
            member = null,
            onSelect = { membershipID.value = it; prefillPrice(store, record, dateValue, membershipID, productID, currencyCode, priceText, true) },
            onClose = { memberEditorOpen.value = false }
        )
    }
    if (productEditorOpen.value) {
        LedgerProductEditor(
            store = store,
            product = null,
            onSelect = { productID.value = it; prefillPrice(store, record, dateValue, membershipID, productID, currencyCode, priceText, true) },
            onClose = { productEditorOpen.value = false }
        )
    }
    if (eventEditorOpen.value) {
        LedgerEventEditor(
            store = store,
            event = null,
            onSelect = { applySelectedEvent(store, eventID, eventNameSnapshot, cityName, eventVenue, eventAddress, it) },
            onClose = { eventEditorOpen.value = false }
        )
    }
    // Deletion is offered only for an existing record.
    if (deleteConfirmationOpen.value && record != null) {
        KitAlert(
            title = L10n.text("ledger.deleteTitle"),
            message = L10n.text("ledger.deleteMessage"),
            confirmTitle = L10n.text("ledger.record.delete"),
            onConfirm = { deleteRecord(store, record, onClose, deleteConfirmationOpen, localError) },
            onDismiss = { deleteConfirmationOpen.value = false },
            isDestructive = true
        )
    }
}
