package com.gallanex.kit.ui.ledger

import androidx.compose.runtime.MutableState
import com.gallanex.kit.core.LedgerCurrency
import com.gallanex.kit.core.LedgerMembership
import com.gallanex.kit.core.LedgerPriceSuggestions
import com.gallanex.kit.core.LedgerRecord
import com.gallanex.kit.core.getActiveMemberships
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.i18n.L10n
import java.time.LocalDate
import java.util.UUID

// Whether the membership is still among the document's active memberships.
private fun LedgerStore.isAvailable(membership: LedgerMembership): Boolean {
    // Matching is by id, so an edited copy of a membership still counts as available.
    return getActiveMemberships(document).any { it.id == membership.id }
}

private fun LedgerStore.prefillPrice(
    record: LedgerRecord?,
    dateState: MutableState<LocalDate>,
    membershipIdState: MutableState<String>,
    productIdState: MutableState<String>,
    currencyState: MutableState<String>,
    priceTextState: MutableState<String>,
    updateCurrency: Boolean = false,
) {
    val date = LedgerPresentation.calendar.format(dateState.value)
    val selectedMembership = document.memberships.firstOrNull { it.id == membershipIdState.value }
    // The currency is settled before the price because the preserved-record check below compares
    // against currencyState.
    if (updateCurrency) {
        // Keep the record's currency while the record still matches the selection.
        currencyState.value = if (record != null &&
            record.memberID == selectedMembership?.memberID &&
            record.groupID == selectedMembership?.groupID &&
            record.productID == productIdState.value
        ) {
            record.currency
        } else {
            LedgerPriceSuggestions.currency(
                document,
                selectedMembership,
                productIdState.value,
                date,
                lastAddedPrices,
            )
        }
    }
    // An unrecognised code only changes formatting to JPY; currencyState keeps the raw code.
    val selectedCurrency = LedgerCurrency.fromCode(currencyState.value) ?: LedgerCurrency.JPY
    // The stored price is reused only while membership, product and currency all still match the
    // edited record; any change switches to a suggested price.
    val preservedRecord = record?.takeIf {
        it.memberID == selectedMembership?.memberID &&
            it.groupID == selectedMembership?.groupID &&
            it.productID == productIdState.value &&
            it.currency == currencyState.value
    }
    priceTextState.value = if (preservedRecord != null) {
        selectedCurrency.priceText(preservedRecord.unitPriceMinor)
    } else {
        selectedCurrency.priceText(
            LedgerPriceSuggestions.price(
                document,
                selectedMembership,
                productIdState.value,
                currencyState.value,
                date,
                lastAddedPrices,
            ).unitPriceMinor,
        )
    }
}

/**
 * Whitespace-only notes are stored as null rather than as blank text.
 */
private fun String.trimmedOrNull(): String? = trim().takeIf { it.isNotEmpty() }

private fun LedgerStore.save(
    quantity: Int?,
    unitPriceMinor: Long?,
    amountMinor: Long?,
    record: LedgerRecord?,
    onSaved: () -> Unit,
    membershipIdState: MutableState<String>,
    productIdState: MutableState<String>,
    errorState: MutableState<String>,
    dateState: MutableState<LocalDate>,
    currencyState: MutableState<String>,
    nameOverrideState: MutableState<String>,
    optionalNote1State: MutableState<String>,
    optionalNote2State: MutableState<String>,
    optionalNote3State: MutableState<String>,
    optionalNote4State: MutableState<String>,
    optionalNote5State: MutableState<String>,
) {
    val selectedMembership = document.memberships.firstOrNull { it.id == membershipIdState.value }
    val member = document.members.firstOrNull { it.id == selectedMembership?.memberID }
    val group = document.groups.firstOrNull { it.id == selectedMembership?.groupID }
    val product = document.products.firstOrNull { it.id == productIdState.value }
    // Checks run in order (selection, quantity, price), and each failure shows one message and
    // returns without saving.
    if (selectedMembership == null || member == null || group == null || product == null) {
        errorState.value = L10n.text("ledger.requiredSelection")
        return
    }
    // Zero and negative quantities are rejected, not only missing ones.
    if (quantity == null || quantity <= 0) {
        errorState.value = L10n.text("ledger.invalidQuantity")
        return
    }
    if (unitPriceMinor == null || amountMinor == null) {
        errorState.value = L10n.text("ledger.invalidPrice")
        return
    }
    // Snapshots of an unchanged selection are kept from the edited record.
    val sameEntry = record?.memberID == member.id && record?.groupID == group.id
    val sameProduct = record?.productID == product.id
    // An edited record keeps its id so saving replaces it; a new record gets a random UUID.
    val saved = LedgerRecord(
        record?.id ?: UUID.randomUUID().toString(),
        LedgerPresentation.calendar.format(dateState.value),
        member.id,
        group.id,
        product.id,
        quantity,
        unitPriceMinor,
        currencyState.value,
        nameOverrideState.value.takeIf { it.isNotEmpty() },
        if (sameEntry) record!!.memberNameSnapshot else member.name,
        if (sameEntry) record!!.groupNameSnapshot else group.name,
        if (sameProduct) record!!.productNameSnapshot else product.name,
        if (sameEntry) record!!.colorSnapshot else selectedMembership.color,
        optionalNote1State.value.trimmedOrNull(),
        optionalNote2State.value.trimmedOrNull(),
        optionalNote3State.value.trimmedOrNull(),
        optionalNote4State.value.trimmedOrNull(),
        optionalNote5State.value.trimmedOrNull(),
    )
    // onSaved runs only when the store reports success; otherwise the editor stays open with the
    // storage error.
    if (saveRecord(saved)) {
        onSaved()
    } else {
        errorState.value = storageError
    }
}
