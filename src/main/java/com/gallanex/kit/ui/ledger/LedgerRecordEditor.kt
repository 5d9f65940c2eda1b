/*
 * Builds the sheet for creating or editing one ledger record. LedgerRecordEditor seeds remembered
 * MutableState holders from the record, or from LedgerPriceSuggestions for a new record, and
 * derives the membership, product, price and total from them on each recomposition. It then passes
 * both the holders and the derived values to LedgerRecordEditorContent, which draws the form and
 * writes edits back into the holders. Overlays are gated by boolean states: a date picker, a
 * membership selection, member, product and event editors, and a delete alert. Their results flow
 * through prefillPrice or onEventIdPicked, so the price and place fields follow the selection, and
 * save or confirmDelete finish by calling onClose or by setting the error state from
 * store.storageError.
 */
package com.gallanex.kit.ui.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.FestivalEvent
import com.gallanex.kit.core.LedgerCurrency
import com.gallanex.kit.core.LedgerEvent
import com.gallanex.kit.core.LedgerGroup
import com.gallanex.kit.core.LedgerMember
import com.gallanex.kit.core.LedgerMembership
import com.gallanex.kit.core.LedgerPriceSuggestions
import com.gallanex.kit.core.LedgerProduct
import com.gallanex.kit.core.LedgerRecord
import com.gallanex.kit.core.Venue
import com.gallanex.kit.core.activeMemberships
import com.gallanex.kit.core.favoriteMemberships
import com.gallanex.kit.core.preferredRecordMembership
import com.gallanex.kit.core.recordMembershipChoices
import com.gallanex.kit.core.recordMembershipGroups
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.data.ScheduleStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.KitAlert
import com.gallanex.kit.ui.common.KitDatePickerDialog
import com.gallanex.kit.ui.common.KitDropdownRow
import com.gallanex.kit.ui.common.KitField
import com.gallanex.kit.ui.common.KitSheet
import com.gallanex.kit.ui.theme.KitDate
import com.gallanex.kit.ui.theme.KitPalette
import com.gallanex.kit.ui.theme.kitPalette
import java.time.LocalDate
import java.util.UUID

/**
 * A null record means a new record on the given date; otherwise the record's own fields seed the
 * form. The initial values below are recomputed on every recomposition but are read only once by
 * remember, so later document changes do not reset fields the user has touched. onClose is also
 * the callback that runs after a successful save or delete.
 */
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
    // The document's own preference rule picks the starting membership for this record. It may be
    // null, in which case the membership id starts empty and save reports a required selection.
    val initialMembership = document.preferredRecordMembership(record)
    // An existing record keeps its product. A new one defaults to the first product, or to an
    // empty id when the document has none; that id matches no product and blocks saving until one
    // is chosen.
    val initialProductID = record?.productID ?: document.products.firstOrNull()?.id.orEmpty()
    val initialDate = record?.date ?: date
    // Only a new record asks LedgerPriceSuggestions, using the store's last added prices. The
    // currency is resolved first because the price suggestion on the next line is keyed by it.
    val initialCurrency = record?.currency
        ?: LedgerPriceSuggestions.currency(document, initialMembership, initialProductID, initialDate, store.lastAddedPrices)
    val initialPrice = record?.unitPriceMinor
        ?: LedgerPriceSuggestions.price(document, initialMembership, initialProductID, initialCurrency, initialDate, store.lastAddedPrices).unitPriceMinor
    // Each field lives in its own remembered state, so child composables and helper functions can
    // write it directly. The remember calls have no keys, so passing a different record to the
    // same call site would not reseed them.
    val dateValue = remember { mutableStateOf(LedgerPresentation.date(initialDate)) }
    val membershipID = remember { mutableStateOf(initialMembership?.id.orEmpty()) }
    val productID = remember { mutableStateOf(initialProductID) }
    val currencyCode = remember { mutableStateOf(initialCurrency) }
    // Quantity is held as text so the field can be empty or partly typed. A new record starts at
    // 1.
    val quantity = remember { mutableStateOf((record?.quantity ?: 1).toString()) }
    // An unknown currency code falls back to JPY for formatting; currencyValue and prefillPrice
    // use the same fallback. The stored minor-unit price becomes the text the user edits.
    val priceText = remember { mutableStateOf((LedgerCurrency.fromCode(initialCurrency) ?: LedgerCurrency.JPY).priceText(initialPrice)) }
    // Event and place fields start from the record's saved snapshots rather than from a lookup of
    // the event. An edited record therefore shows what was saved with it.
    val eventID = remember { mutableStateOf(record?.eventID.orEmpty()) }
    val eventNameSnapshot = remember { mutableStateOf(record?.eventNameSnapshot.orEmpty()) }
    val cityName = remember { mutableStateOf(record?.citySnapshot.orEmpty()) }
    val eventVenue = remember { mutableStateOf(record?.venueSnapshot.orEmpty()) }
    val eventAddress = remember { mutableStateOf(record?.addressSnapshot.orEmpty()) }
    val note = remember { mutableStateOf(record?.note.orEmpty()) }
    // Holds a validation or storage message, shown above the save button; null hides it. Both save
    // and confirmDelete write into it.
    val localError = remember { mutableStateOf<String?>(null) }
    // Each flag opens one overlay below, and that overlay's dismiss or close callback clears it.
    val datePickerOpen = remember { mutableStateOf(false) }
    val memberPickerOpen = remember { mutableStateOf(false) }
    val memberEditorOpen = remember { mutableStateOf(false) }
    val productEditorOpen = remember { mutableStateOf(false) }
    val eventEditorOpen = remember { mutableStateOf(false) }
    val deleteConfirmationOpen = remember { mutableStateOf(false) }

    // These are derived from the selected ids on every recomposition. Each is null when its id no
    // longer matches the document, and the content then hides the member card.
    val membership = store.document.memberships.firstOrNull { it.id == membershipID.value }
    val member = store.document.members.firstOrNull { it.id == membership?.memberID }
    val group = store.document.groups.firstOrNull { it.id == membership?.groupID }
    val product = store.document.products.firstOrNull { it.id == productID.value }
    // Commas become dots before parsing, so "12,5" and "12.5" read the same. A null parse result
    // leaves the total null.
    val currencyValue = LedgerCurrency.fromCode(currencyCode.value) ?: LedgerCurrency.JPY
    val priceMinor = currencyValue.parsePrice(priceText.value.replace(',', '.'))
    // toIntOrNull gives null for an empty field or for digits beyond the Int range.
    val quantityValue = quantity.value.toIntOrNull()
    // Null when the inputs are invalid or the total overflows.
    val totalMinor = if (quantityValue != null && quantityValue > 0 && priceMinor != null) {
        // multiplyExact throws on Long overflow, and runCatching turns that into null. For
        // example, priceMinor 1200 and quantity 3 give 3600 minor units. The amount row shows a
        // dash for null, and save rejects a null total as an invalid price.
        runCatching { Math.multiplyExact(priceMinor, quantityValue.toLong()) }.getOrNull()
    } else {
        null
    }

    // The sheet title depends only on whether a record was passed in.
    KitSheet(
        title = L10n.text(if (record == null) "ledger.newRecord" else "ledger.editRecord"),
        onClose = onClose
    ) {
        // The content receives the parsed quantity, price and total alongside the raw states. Save
        // uses these same parsed values, so the saved price and total match what the amount row
        // shows.
        LedgerRecordEditorContent(palette, store, quantityValue, priceMinor, totalMinor, record, onClose, datePickerOpen, dateValue, member, group, membership, memberPickerOpen, memberEditorOpen, product, productID, membershipID, currencyCode, priceText, productEditorOpen, quantity, currencyValue, scheduleStore, eventID, eventNameSnapshot, cityName, eventVenue, eventAddress, eventEditorOpen, note, localError, deleteConfirmationOpen)
    }

    if (datePickerOpen.value) {
        KitDatePickerDialog(
            date = dateValue.value,
            onDateSelected = { onDateChanged(record, dateValue, store, membershipID, productID, currencyCode, priceText, it) },
            onDismiss = { datePickerOpen.value = false }
        )
    }
    if (memberPickerOpen.value) {
        LedgerMembershipSelection(
            store = store,
            record = record,
            selectedID = membershipID.value,
            onSelect = { membershipID.value = it; prefillPrice(store, record, dateValue, membershipID, productID, currencyCode, priceText, true) },
            onDismiss = { memberPickerOpen.value = false }
        )
    }
    if (memberEditorOpen.value) {
        LedgerMemberEditor(
            store = store,
            membership = null,
            onChanged = { membershipID.value = it; prefillPrice(store, record, dateValue, membershipID, productID, currencyCode, priceText, true) },
            onClose = { memberEditorOpen.value = false }
        )
    }
    if (productEditorOpen.value) {
        LedgerProductEditor(
            store = store,
            product = null,
            onChanged = { productID.value = it; prefillPrice(store, record, dateValue, membershipID, productID, currencyCode, priceText, true) },
            onClose = { productEditorOpen.value = false }
        )
    }
    if (eventEditorOpen.value) {
        LedgerEventEditor(
            store = store,
            event = null,
            onChanged = { onEventIdPicked(store, eventID, eventNameSnapshot, cityName, eventVenue, eventAddress, it) },
            onClose = { eventEditorOpen.value = false }
        )
    }
    // The alert can appear only for an existing record. On confirm, confirmDelete closes the alert
    // and then either closes the editor or shows the storage error.
    if (deleteConfirmationOpen.value && record != null) {
        KitAlert(
            title = L10n.text("ledger.deleteTitle"),
            message = L10n.text("ledger.deleteMessage"),
            confirmLabel = L10n.text("ledger.record.delete"),
            onConfirm = { confirmDelete(store, record, onClose, deleteConfirmationOpen, localError) },
            onDismiss = { deleteConfirmationOpen.value = false },
            destructive = true
        )
    }
}

// Body of the record editor sheet: date, member, type, quantity, currency, price, event and
// place fields, followed by the save button and, when editing, the delete action.
@Composable
fun LedgerRecordEditorContent(
    palette: KitPalette,
    store: LedgerStore,
    quantity: Int?,
    unitPrice: Long?,
    amount: Long?,
    record: LedgerRecord?,
    onSaved: () -> Unit,
    showDatePicker: MutableState<Boolean>,
    selectedDate: MutableState<LocalDate>,
    member: LedgerMember?,
    group: LedgerGroup?,
    membership: LedgerMembership?,
    showMemberPicker: MutableState<Boolean>,
    showAddMember: MutableState<Boolean>,
    product: LedgerProduct?,
    selectedProductId: MutableState<String>,
    selectedMembershipId: MutableState<String>,
    selectedCurrencyCode: MutableState<String>,
    unitPriceText: MutableState<String>,
    showAddType: MutableState<Boolean>,
    quantityText: MutableState<String>,
    currency: LedgerCurrency,
    scheduleStore: ScheduleStore,
    selectedEventId: MutableState<String>,
    eventName: MutableState<String>,
    eventCity: MutableState<String>,
    eventVenue: MutableState<String>,
    eventAddress: MutableState<String>,
    showAddEvent: MutableState<Boolean>,
    noteText: MutableState<String>,
    error: MutableState<String?>,
    showDeleteConfirm: MutableState<Boolean>
) {
    // Reads use the derived values the caller computed for this composition: quantity, unitPrice,
    // amount, member, group and product. Edits write the MutableState parameters, which recomposes
    // the caller and recomputes those values before they come back down.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        // ────── 表单 ──────
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // 日期
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(palette.surface, RoundedCornerShape(14.dp))
                    .clickable { showDatePicker.value = true }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.CalendarMonth, null, Modifier.size(16.dp), tint = palette.accentText)
                Spacer(Modifier.width(8.dp))
                Text(L10n.text("ledger.date"), color = palette.ink, fontSize = 15.sp)
                Spacer(Modifier.weight(1f))
                // The date is displayed through KitDate with a pattern string. The stored format
                // is set separately, by LedgerPresentation.dateFormatter in save and prefillPrice.
                Text(KitDate.string(selectedDate.value, "yyyy MMM d EEE"), color = palette.accentText, fontSize = 15.sp)
            }

            // 成员选择卡片
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(palette.surface, RoundedCornerShape(14.dp))
                    .padding(14.dp)
            ) {
                Text(L10n.text("ledger.member"), color = palette.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                // The member card appears only when both the member and the group of the selected
                // membership still resolve.
                if (member != null && group != null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Uses the membership's color, or a fixed fallback string when there is no
                        // membership.
                        val color = membership?.color ?: "#F23C6B"
                        LedgerAvatar(member, color, 45.dp)
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(member.name, color = palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            Text(group.name, color = palette.muted, fontSize = 12.sp)
                            if (membership != null) {
                                // A selected membership that is missing from the active
                                // memberships still displays, with a deleted label under the group
                                // name.
                                val isAvailable = store.isAvailable(membership)
                                if (!isAvailable) {
                                    Text(L10n.text("ledger.deleted"), color = palette.muted, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                }

                // 选择团员按钮
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { showMemberPicker.value = true }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(L10n.text("ledger.chooseMember"), color = palette.ink, fontSize = 15.sp)
                    Spacer(Modifier.weight(1f))
                    // membershipLabel gives an empty string when nothing is selected, so the row
                    // then shows only its title.
                    Text(
                        membershipLabel(store, membership),
                        color = palette.accentText,
                        fontSize = 14.sp
                    )
                }

                // 新建团员按钮
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { showAddMember.value = true }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.PersonAdd, null, Modifier.size(16.dp), tint = palette.accentText)
                    Spacer(Modifier.width(8.dp))
                    Text(L10n.text("ledger.addMember"), color = palette.accentText, fontSize = 15.sp)
                }
            }

            // 商品 / 数量 / 单价 / 金额
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(palette.surface, RoundedCornerShape(14.dp))
                    .padding(14.dp)
            ) {
                Text(L10n.text("ledger.type"), color = palette.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                // Options pair each product id with its display name. Picking one refreshes both
                // currency and price through prefillPrice with updateCurrency true.
                KitDropdownRow(
                    label = L10n.text("ledger.type"),
                    value = selectedProductId.value,
                    options = store.document.products.map { it.id to (LedgerPresentation.productDisplayName(it)) },
                    onSelect = { id ->
                        selectedProductId.value = id
                        prefillPrice(store, record, selectedDate, selectedMembershipId, selectedProductId, selectedCurrencyCode, unitPriceText, true)
                    }
                )
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { showAddType.value = true }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.Add, null, Modifier.size(16.dp), tint = palette.accentText)
                    Spacer(Modifier.width(8.dp))
                    Text(L10n.text("ledger.addType"), color = palette.accentText, fontSize = 15.sp)
                }
                // 数量 stepper
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(L10n.text("ledger.quantity"), color = palette.ink, fontSize = 15.sp)
                    Spacer(Modifier.weight(1f))
                    // The minus button works from the parsed quantity. An empty or unreadable
                    // field counts as 1, and the result never drops below 1: 1 stays 1, and 5
                    // becomes 4.
                    Icon(Icons.Filled.RemoveCircleOutline, null, Modifier.size(24.dp).clickable {
                        quantityText.value = maxOf(1, (quantity ?: 1) - 1).toString()
                    }, tint = palette.accentText)
                    Box(Modifier.width(70.dp), contentAlignment = Alignment.Center) {
                        // Non-digit characters are stripped on every change, so the text can be
                        // empty but never negative or fractional. Empty text parses to null, and
                        // save then reports an invalid quantity.
                        TextField(
                            value = quantityText.value,
                            onValueChange = { newText ->
                                quantityText.value = newText.filter { it.isDigit() }
                            },
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent
                            ),
                            textStyle = TextStyle(color = palette.ink, fontSize = 16.sp, textAlign = TextAlign.Center),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true
                        )
                    }
                    Icon(Icons.Filled.AddCircleOutline, null, Modifier.size(24.dp).clickable {
                        // Plus treats an empty or unreadable field as 0, so the first tap yields
                        // 1.
                        quantityText.value = ((quantity ?: 0) + 1).toString()
                    }, tint = palette.accentText)
                }
                // 币种
                KitDropdownRow(
                    label = L10n.text("ledger.currency"),
                    value = selectedCurrencyCode.value,
                    options = LedgerCurrency.entries.map { it.code to it.code },
                    onSelect = { code ->
                        selectedCurrencyCode.value = code
                        prefillPrice(store, record, selectedDate, selectedMembershipId, selectedProductId, selectedCurrencyCode, unitPriceText)
                    }
                )
                // 单价
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The currency dropdown above calls prefillPrice without updateCurrency, so
                    // the chosen code is kept and only the price text is refreshed for it. The
                    // price field below stores raw text; parsing, including the comma-to-dot
                    // change, happens in the caller.
                    Text(L10n.text("ledger.unitPrice"), color = palette.ink, fontSize = 15.sp)
                    Spacer(Modifier.weight(1f))
                    TextField(
                        value = unitPriceText.value,
                        onValueChange = { unitPriceText.value = it },
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            focusedIndicatorColor = palette.line,
                            unfocusedIndicatorColor = palette.line
                        ),
                        textStyle = TextStyle(color = palette.ink, fontSize = 16.sp, textAlign = TextAlign.End),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        modifier = Modifier.width(140.dp)
                    )
                }
                // 金额
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
                    Text(L10n.text("ledger.amount"), color = palette.ink, fontSize = 15.sp)
                    Spacer(Modifier.weight(1f))
                    // The total is formatted in the selected currency with the current locale. A
                    // dash is shown when the total is null.
                    Text(amount?.let { currency.format(it, L10n.currentLocale()) } ?: "—", color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                Text(L10n.text("ledger.priceHint"), color = palette.muted, fontSize = 11.sp)
            }

            // 可选场所字段
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(palette.surface, RoundedCornerShape(14.dp))
                    .padding(14.dp)
            ) {
                Text(L10n.text("ledger.optional"), color = palette.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                // The first option has an empty id meaning no event; selecting it clears all place
                // fields through onEventIdPicked. Each event label appends its venue after a
                // separator when the event has one.
                KitDropdownRow(
                    label = L10n.text("ledger.event"),
                    value = selectedEventId.value,
                    options = listOf("" to L10n.text("ledger.noEvent")) + store.document.events.map { event ->
                        val sub = event.venue?.let { " · $it" } ?: ""
                        event.id to (event.name + sub)
                    },
                    onSelect = { id -> onEventIdPicked(store, selectedEventId, eventName, eventCity, eventVenue, eventAddress, id) }
                )
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { showAddEvent.value = true }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.Add, null, Modifier.size(16.dp), tint = palette.accentText)
                    Spacer(Modifier.width(8.dp))
                    Text(L10n.text("ledger.addEvent"), color = palette.accentText, fontSize = 15.sp)
                }
                // The timetable shortcut appears only when the schedule has events. menuOpen is
                // remembered inside this branch, so it is dropped whenever the branch leaves
                // composition.
                if (scheduleStore.document.events.isNotEmpty()) {
                    val menuOpen = remember { mutableStateOf(false) }
                    Box {
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clickable { menuOpen.value = true }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Filled.CalendarMonth, null, Modifier.size(16.dp), tint = palette.accentText)
                            Spacer(Modifier.width(8.dp))
                            Text(L10n.text("ledger.fromTimetable"), color = palette.accentText, fontSize = 15.sp)
                        }
                        DropdownMenu(
                            expanded = menuOpen.value,
                            onDismissRequest = { menuOpen.value = false }
                        ) {
                            // One item per venue of each timetable event; picking one links it as
                            // a ledger event on the record's date.
                            eventMenuItems(scheduleStore, store, palette, menuOpen, selectedDate, selectedEventId, eventName, eventCity, eventVenue, eventAddress)
                        }
                    }
                }
                // These fields stay editable after an event is picked. Save stores their trimmed
                // text, not the linked event's own fields.
                KitField(L10n.text("ledger.event"), eventName.value) { eventName.value = it }
                KitField(L10n.text("ledger.city"), eventCity.value) { eventCity.value = it }
                KitField(L10n.text("ledger.venue"), eventVenue.value) { eventVenue.value = it }
                KitField(L10n.text("ledger.address"), eventAddress.value) { eventAddress.value = it }
                KitField(L10n.text("ledger.note"), noteText.value, singleLine = false, maxLines = 2) { noteText.value = it }
            }

            // 错误
            if (error.value != null) {
                // Shows the latest validation or storage message.
                Text(error.value!!, color = palette.warningText, fontSize = 12.sp)
            }

            // 保存按钮
            Button(
                onClick = { save(store, quantity, unitPrice, amount, record, onSaved, selectedMembershipId, selectedProductId, error, selectedDate, selectedCurrencyCode, selectedEventId, eventName, eventCity, eventVenue, eventAddress, noteText) },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = palette.accentFill, contentColor = palette.onAccent)
            ) {
                // The label is drawn by LedgerRecordEditorLabels.saveButton, which receives the
                // button's RowScope. The click runs save with the caller's parsed values; save
                // either calls onSaved or sets the error.
                LedgerRecordEditorLabels.saveButton(this)
            }

            // 删除（新建模式下不显示）
            if (record != null) {
                // Tapping only opens the confirmation; the deletion itself runs in confirmDelete,
                // called from the parent's alert.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { showDeleteConfirm.value = true }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Icon(Icons.Filled.Delete, null, Modifier.size(16.dp), tint = palette.warningText)
                    Spacer(Modifier.width(8.dp))
                    Text(L10n.text("ledger.record.delete"), color = palette.warningText, fontSize = 15.sp)
                }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Selects a ledger event by id and overwrites all four place fields from it. An id that matches no
 * event, including the empty no-event id, sets them all to empty strings. Text typed by hand into
 * those fields is replaced either way.
 */
private fun onEventIdPicked(
    store: LedgerStore,
    eventID: MutableState<String>,
    eventName: MutableState<String>,
    eventCity: MutableState<String>,
    eventVenue: MutableState<String>,
    eventAddress: MutableState<String>,
    id: String,
) {
    eventID.value = id
    // The lookup is by exact id in the ledger document, so an event is found only once the store
    // holds it.
    val event = store.document.events.firstOrNull { it.id == id }
    eventName.value = event?.name.orEmpty()
    eventCity.value = event?.city.orEmpty()
    eventVenue.value = event?.venue.orEmpty()
    eventAddress.value = event?.address.orEmpty()
    if (event == null)
        eventName.value = ""
}

/**
 * Emits one menu item per venue of every timetable event, in schedule order; an event with no
 * venues adds nothing. Each click lambda is remembered per event, venue and store, so it is not
 * rebuilt on each recomposition.
 */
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

/**
 * Turns a timetable event and one of its venues into a ledger event dated on the form's current
 * date, then stores it. The form links it and copies its fields into the place fields only when
 * the store accepts it. The menu closes first, whatever the outcome.
 */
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
    // The id depends only on the two source ids, so picking the same event and venue again gives
    // the same id. For example, event "ab" with venue "c" gives schedule:2:abc, while event "a"
    // with venue "bc" gives schedule:1:abc. Only id, name, date, city and venue name are passed,
    // so the address field later copies ledgerEvent.address as the constructor leaves it.
    val ledgerEvent = LedgerEvent(
        id,
        event.name,
        LedgerPresentation.dateFormatter.format(date.value),
        event.city,
        venue.name,
    )
    // The Boolean result of upsertEvent gates the linking. On false the form is left unchanged,
    // and no error is set here.
    if (ledgerStore.upsertEvent(ledgerEvent)) {
        eventID.value = ledgerEvent.id
        eventName.value = ledgerEvent.name
        eventCity.value = ledgerEvent.city.orEmpty()
        eventVenue.value = ledgerEvent.venue.orEmpty()
        eventAddress.value = ledgerEvent.address.orEmpty()
    }
}

/**
 * Updates the date and, for a new record only, refreshes the price for that date without touching
 * the currency. An edited record keeps its current price text when the date moves.
 */
private fun onDateChanged(
    record: LedgerRecord?,
    date: MutableState<LocalDate>,
    ledgerStore: LedgerStore,
    membershipId: MutableState<String>,
    productId: MutableState<String>,
    currencyCode: MutableState<String>,
    priceText: MutableState<String>,
    newDate: LocalDate,
) {
    date.value = newDate
    if (record == null) {
        prefillPrice(
            ledgerStore,
            record,
            date,
            membershipId,
            productId,
            currencyCode,
            priceText,
        )
    }
}

/**
 * Does the same lookup and copy as onEventIdPicked. It sets the selected id and overwrites the
 * four place fields from the matching ledger event, or with empty strings when none matches.
 */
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
    val event = ledgerStore.document.events.firstOrNull { it.id == id }
    eventName.value = event?.name.orEmpty()
    eventCity.value = event?.city.orEmpty()
    eventVenue.value = event?.venue.orEmpty()
    eventAddress.value = event?.address.orEmpty()
}

/**
 * Closes the alert before deleting. A failed delete leaves the editor open with store.storageError
 * in the error slot; success calls onDeleted, which the parent wires to onClose.
 */
private fun confirmDelete(
    ledgerStore: LedgerStore,
    record: LedgerRecord,
    onDeleted: () -> Unit,
    confirmDeletion: MutableState<Boolean>,
    storageError: MutableState<String?>,
) {
    confirmDeletion.value = false
    if (ledgerStore.deleteRecord(record.id))
        onDeleted()
    else
        storageError.value = ledgerStore.storageError
}

/**
 * Builds the right-hand text of the choose-member row as "member · group", appending a localized
 * deleted marker when the membership is not active. For example, member M in group G gives "M ·
 * G". Missing member or group names become empty strings, and a null membership gives an empty
 * label.
 */
private fun membershipLabel(store: LedgerStore, membership: LedgerMembership?): String {
    membership ?: return ""
    val member = store.document.members.firstOrNull { it.id == membership.memberID }?.name.orEmpty()
    val group = store.document.groups.firstOrNull { it.id == membership.groupID }?.name.orEmpty()
    // Uses the same activity test by id as isAvailable and MembershipRow, here written against a
    // freshly mapped id list.
    val deleted = if (membership.id in store.document.activeMemberships.map { it.id })
        ""
    else
        " · ${L10n.text("ledger.deleted")}"
    return "$member · $group$deleted"
}

// Sheet listing the favourite memberships first, then the memberships of each group.
@Composable
fun LedgerMembershipSelection(
    store: LedgerStore,
    record: LedgerRecord?,
    selectedID: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The favourites section and the grouped sections come from separate document queries. Every
    // row selects its membership and dismisses the sheet in one tap.
    val palette = kitPalette()
    KitSheet(L10n.text("ledger.chooseMember"), onClose = onDismiss) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val favorites = store.document.favoriteMemberships
            if (favorites.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(14.dp), tint = palette.accentText)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = L10n.text("ledger.members.favorites"),
                        color = palette.muted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                favorites.forEach { membership ->
                    MembershipRow(store, membership, selectedID, onSelect, onDismiss)
                }
            }

            // recordMembershipChoices(record) is evaluated once per group and filtered to that
            // group's id. A choice whose group is not in recordMembershipGroups(record) is
            // therefore never listed in this part.
            store.document.recordMembershipGroups(record).forEach { group ->
                Text(
                    text = group.name,
                    color = palette.muted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
                )
                store.document.recordMembershipChoices(record).filter { it.groupID == group.id }.forEach { membership ->
                    MembershipRow(store, membership, selectedID, onSelect, onDismiss)
                }
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * Tapping a row calls onSelect with the membership id and then onClose, so the caller's selection
 * handling runs before the sheet closes. A check mark appears on the row whose id equals the
 * selected id, and unresolved member or group names show as empty text.
 */
@Composable
private fun MembershipRow(
    store: LedgerStore,
    item: LedgerMembership,
    selected: String,
    onSelect: (String) -> Unit,
    onClose: () -> Unit,
) {
    val palette = kitPalette()
    val member = store.document.members.firstOrNull { it.id == item.memberID }
    val group = store.document.groups.firstOrNull { it.id == item.groupID }
    val active = store.document.activeMemberships.any { it.id == item.id }
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onSelect(item.id); onClose() }.padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LedgerAvatar(member, item.color, size = 42.dp)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(member?.name.orEmpty(), color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The star reflects the member's own isFavorited flag, whichever section the row
                // is in.
                if (member?.isFavorited == true) {
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.Filled.Star, contentDescription = null, tint = palette.accentText, modifier = Modifier.size(13.dp))
                }
            }
            Text(group?.name.orEmpty(), color = palette.muted, fontSize = 12.sp)
            if (!active) {
                Text(
                    L10n.text("ledger.deleted"),
                    color = palette.muted,
                    fontSize = 12.sp,
                )
            }
        }
        if (selected == item.id) {
            Icon(Icons.Filled.Check, contentDescription = null, tint = palette.accentText, modifier = Modifier.size(18.dp))
        }
    }
}

// Whether the membership is still among the document's active memberships.
private fun LedgerStore.isAvailable(membership: LedgerMembership): Boolean {
    return document.activeMemberships.any { it.id == membership.id }
}

/**
 * Refreshes the price text, and with updateCurrency also the currency, from the current selection.
 * While the edited record still matches the chosen member, group and product, its stored values
 * are restored; otherwise LedgerPriceSuggestions supplies them for the form's date and the store's
 * last added prices. Date and currency changes pass updateCurrency false, so a hand-picked
 * currency survives them.
 */
private fun prefillPrice(
    store: LedgerStore,
    record: LedgerRecord?,
    dateState: MutableState<LocalDate>,
    membershipIdState: MutableState<String>,
    productIdState: MutableState<String>,
    currencyState: MutableState<String>,
    priceTextState: MutableState<String>,
    updateCurrency: Boolean = false,
): Unit = with(store) {
    // The date is formatted with the same formatter that save uses for the stored record date.
    val date = LedgerPresentation.dateFormatter.format(dateState.value)
    val selectedMembership = document.memberships.firstOrNull { it.id == membershipIdState.value }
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
    // An unknown code formats as JPY, matching the editor's other fallbacks.
    val selectedCurrency = LedgerCurrency.fromCode(currencyState.value) ?: LedgerCurrency.JPY
    // Restoring the price also requires the currency to match, because the stored minor units
    // belong to the record's currency. For example, switching an edited JPY record to another code
    // replaces its price with a suggestion, and switching back to JPY restores the stored price.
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
 * Blank or whitespace-only text becomes null, so optional fields are saved as absent rather than
 * empty.
 */
private fun String.trimmedOrNull(): String? = trim().takeIf { it.isNotEmpty() }

/**
 * Checks run in order and stop at the first failure, leaving its message in errorState. First the
 * membership, its member and group, and the product must all resolve; then quantity must be
 * positive; then price and total must both be non-null. An edited record keeps its id, and a new
 * one gets a random UUID.
 */
private fun save(
    store: LedgerStore,
    quantity: Int?,
    unitPriceMinor: Long?,
    amountMinor: Long?,
    record: LedgerRecord?,
    onSaved: () -> Unit,
    membershipIdState: MutableState<String>,
    productIdState: MutableState<String>,
    errorState: MutableState<String?>,
    dateState: MutableState<LocalDate>,
    currencyState: MutableState<String>,
    eventIdState: MutableState<String>,
    eventNameState: MutableState<String>,
    eventCityState: MutableState<String>,
    eventVenueState: MutableState<String>,
    eventAddressState: MutableState<String>,
    noteState: MutableState<String>,
): Unit = with(store) {
    val selectedMembership = document.memberships.firstOrNull { it.id == membershipIdState.value }
    val member = document.members.firstOrNull { it.id == selectedMembership?.memberID }
    val group = document.groups.firstOrNull { it.id == selectedMembership?.groupID }
    val product = document.products.firstOrNull { it.id == productIdState.value }
    if (selectedMembership == null || member == null || group == null || product == null) {
        errorState.value = L10n.text("ledger.requiredSelection")
        return@with
    }
    if (quantity == null || quantity <= 0) {
        errorState.value = L10n.text("ledger.invalidQuantity")
        return@with
    }
    // amountMinor is also null when the total overflowed, and that case is reported as an invalid
    // price.
    if (unitPriceMinor == null || amountMinor == null) {
        errorState.value = L10n.text("ledger.invalidPrice")
        return@with
    }
    // Snapshots of an unchanged selection are kept from the edited record.
    val sameEntry = record?.memberID == member.id && record?.groupID == group.id
    // For a new record both comparisons are against null and are false, so the current member,
    // group and product names are used. Each !! on record below is reached only when one of them
    // is true, which requires a non-null record.
    val sameProduct = record?.productID == product.id
    // The date is formatted by LedgerPresentation.dateFormatter and the currency is the raw
    // selected code. An empty event id becomes null, and the place and note fields become null
    // when blank. The colour snapshot follows the same member-and-group match as the name
    // snapshots.
    val saved = LedgerRecord(
        record?.id ?: UUID.randomUUID().toString(),
        LedgerPresentation.dateFormatter.format(dateState.value),
        member.id,
        group.id,
        product.id,
        quantity,
        unitPriceMinor,
        currencyState.value,
        eventIdState.value.takeIf { it.isNotEmpty() },
        if (sameEntry) record!!.memberNameSnapshot else member.name,
        if (sameEntry) record!!.groupNameSnapshot else group.name,
        if (sameProduct) record!!.productNameSnapshot else product.name,
        if (sameEntry) record!!.colorSnapshot else selectedMembership.color,
        eventNameState.value.trimmedOrNull(),
        eventCityState.value.trimmedOrNull(),
        eventVenueState.value.trimmedOrNull(),
        eventAddressState.value.trimmedOrNull(),
        noteState.value.trimmedOrNull(),
    )
    // The Boolean result of saveRecord decides between closing through onSaved and showing the
    // store's storageError.
    if (saveRecord(saved)) {
        onSaved()
    } else {
        errorState.value = storageError
    }
}
