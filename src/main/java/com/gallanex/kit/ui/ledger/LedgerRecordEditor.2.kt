package com.gallanex.kit.ui.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import com.gallanex.kit.core.LedgerCurrency
import com.gallanex.kit.core.LedgerGroup
import com.gallanex.kit.core.LedgerMember
import com.gallanex.kit.core.LedgerMembership
import com.gallanex.kit.core.LedgerProduct
import com.gallanex.kit.core.LedgerRecord
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.data.ScheduleStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.KitDropdownRow
import com.gallanex.kit.ui.common.KitField
import com.gallanex.kit.ui.theme.KitDate
import com.gallanex.kit.ui.theme.KitPalette
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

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
    selectedDate: MutableState<Long>,
    member: LedgerMember?,
    group: LedgerGroup?,
    membership: LedgerMembership?,
    showMemberPicker: MutableState<Boolean>,
    showAddMember: MutableState<Boolean>,
    product: LedgerProduct?,
    selectedProductId: MutableState<String>,
    selectedProductName: MutableState<String>,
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
    // The whole form scrolls as one column, so the save and delete actions sit below the fields
    // rather than being pinned.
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
                // The member header is drawn only when both member and group resolved. With either
                // one null, only the choose and add rows remain.
                if (member != null && group != null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // When there is no membership, or it has no colour, the avatar falls back
                        // to a fixed colour.
                        val color = membership?.color ?: "#F23C6B"
                        LedgerAvatar(member, color, 45.dp)
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(member.name, color = palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            Text(group.name, color = palette.muted, fontSize = 12.sp)
                            if (membership != null) {
                                // The availability check runs only when a membership exists.
                                // Member and group may still be non-null while their membership
                                // entry points at removed ids.
                                val isAvailable = isMembershipAvailable(store, membership)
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
                // The product id is written before prefillPrice runs, so the prefill sees the new
                // selection. Product changes pass true as the last argument. The currency dropdown
                // below uses the same write-then-prefill order but takes the default.
                KitDropdownRow(
                    label = L10n.text("ledger.type"),
                    value = product?.let { LedgerPresentation.productDisplayName(it) } ?: "",
                    options = store.document.products.map { it.id to (LedgerPresentation.productDisplayName(it)) },
                    onSelect = { id ->
                        selectedProductId.value = id
                        prefillPrice(store, record, selectedDate, selectedProductName, selectedProductId, selectedCurrencyCode, unitPriceText, true)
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
                    Icon(Icons.Filled.RemoveCircleOutline, null, Modifier.size(24.dp).clickable {
                        // Decrementing never goes below 1, and an unparsed quantity (null) counts
                        // as 1, so it stays at 1. For example, 3 becomes 2, while 1 and null both
                        // give "1".
                        quantityText.value = maxOf(1, (quantity ?: 1) - 1).toString()
                    }, tint = palette.accentText)
                    Box(Modifier.width(70.dp), contentAlignment = Alignment.Center) {
                        // Typed input keeps only digit characters. "1.5" becomes "15" and "-3"
                        // becomes "3". An empty string and leading zeros pass through, so the
                        // caller's parsed quantity can be null or 0.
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
                        // Incrementing treats an unparsed quantity as 0, so an empty or invalid
                        // field becomes "1". For example, 5 becomes 6. There is no upper clamp
                        // here.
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
                        prefillPrice(store, record, selectedDate, selectedProductName, selectedProductId, selectedCurrencyCode, unitPriceText)
                    }
                )
                // 单价
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(L10n.text("ledger.unitPrice"), color = palette.ink, fontSize = 15.sp)
                    Spacer(Modifier.weight(1f))
                    // Unlike quantity, the price text is stored as typed. The Decimal keyboard
                    // only hints at the input, so any parsing or rejection happens where unitPrice
                    // is derived.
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
                    // A null amount, meaning the caller could not compute one, is shown as a dash
                    // instead of a formatted value.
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
                // The first option, with id "", stands for no event. Each stored event is labelled
                // with its name, plus " · venue" when a venue is set.
                KitDropdownRow(
                    label = L10n.text("ledger.event"),
                    value = selectedEventId.value,
                    options = listOf("" to L10n.text("ledger.noEvent")) + store.document.events.map { event ->
                        val sub = event.venue?.let { " · $it" } ?: ""
                        event.id to (event.name + sub)
                    },
                    onSelect = { id -> selectEvent(store, selectedEventId, eventName, eventCity, eventVenue, eventAddress, id) }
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
                // The timetable shortcut appears only when the schedule has events. The remembered
                // menuOpen state is dropped whenever this block leaves composition.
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
                            // The subtitle joins the location text and the time range with " · "
                            // and drops null or empty parts. The time range is never empty, so a
                            // subtitle always appears.
                            scheduleStore.document.events.forEach { event ->
                                val sub = listOfNotNull(event.location?.text, formatTimeRange(event.startAtEpochMilliseconds, event.endAtEpochMilliseconds)).filter { it.isNotEmpty() }.joinToString(" · ")
                                // Picking a timetable event always moves the record date to the
                                // event start. Picking the event that is already selected clears
                                // the event selection ("") instead of reselecting it, but the date
                                // still moves.
                                DropdownMenuItem(
                                    text = {
                                        Column {
                                            Text(event.title, fontWeight = FontWeight.Medium)
                                            if (sub.isNotEmpty()) Text(sub, fontSize = 11.sp, color = palette.muted)
                                        }
                                    },
                                    onClick = {
                                        selectedDate.value = event.startAtEpochMilliseconds
                                        val id = if (selectedEventId.value == event.id) "" else event.id
                                        selectEvent(store, selectedEventId, eventName, eventCity, eventVenue, eventAddress, id)
                                        menuOpen.value = false
                                    }
                                )
                            }
                        }
                    }
                }
                KitField(L10n.text("ledger.event"), eventName.value) { eventName.value = it }
                KitField(L10n.text("ledger.city"), eventCity.value) { eventCity.value = it }
                KitField(L10n.text("ledger.venue"), eventVenue.value) { eventVenue.value = it }
                KitField(L10n.text("ledger.address"), eventAddress.value) { eventAddress.value = it }
                KitField(L10n.text("ledger.note"), noteText.value, singleLine = false, maxLines = 2) { noteText.value = it }
            }

            // 错误
            if (error.value != null) {
                // The message is shown only while error holds a value. save receives this state,
                // so the message comes and goes with save attempts.
                Text(error.value!!, color = palette.warningText, fontSize = 12.sp)
            }

            // 保存按钮
            Button(
                onClick = { save(store, quantity, unitPrice, amount, record, onSaved, selectedProductName, selectedProductId, error, selectedDate, selectedCurrencyCode, selectedEventId, eventName, eventCity, eventVenue, eventAddress, noteText) },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = palette.accentFill, contentColor = palette.onAccent)
            ) {
                // save takes the already parsed quantity, unitPrice and amount passed into this
                // composable, not the raw text fields.
                Text(L10n.text("ledger.entry.save"), fontWeight = FontWeight.SemiBold)
            }

            // 删除（新建模式下不显示）
            if (record != null) {
                // This row only opens a confirmation. Deletion itself is left to whoever observes
                // showDeleteConfirm, and the row is never shown for a new record.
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
            // Bottom spacing keeps the last action clear of the screen edge when scrolled to the
            // end.
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Hours are not zero-padded, because padStart(1) never adds a character, while minutes always have
 * two digits. For example, 09:05 to 10:30 gives "9:05–10:30", and with no end it gives "9:05".
 */
private fun formatTimeRange(startAtEpochMilliseconds: Long, endAtEpochMilliseconds: Long?): String {
    // Times are shown in the device's current zone, so the same event reads differently after a
    // zone change.
    val start = Instant.fromEpochMilliseconds(startAtEpochMilliseconds).toLocalDateTime(TimeZone.currentSystemDefault())
    val sh = start.hour.toString().padStart(1, '0')
    val sm = start.minute.toString().padStart(2, '0')
    if (endAtEpochMilliseconds == null) return "$sh:$sm"
    val end = Instant.fromEpochMilliseconds(endAtEpochMilliseconds).toLocalDateTime(TimeZone.currentSystemDefault())
    val eh = end.hour.toString().padStart(1, '0')
    val em = end.minute.toString().padStart(2, '0')
    return "$sh:$sm–$eh:$em"
}

// ─── 工具函数 ─────────────────────────────────────────────

private fun isMembershipAvailable(store: LedgerStore, membership: LedgerMembership): Boolean {
    // A membership counts as available only while both its group id and its member id still exist
    // in the ledger document. If either is missing, the card shows the deleted label. This is a
    // linear scan on every recomposition.
    val gExists = store.document.groups.any { it.id == membership.groupId }
    val mExists = store.document.members.any { it.id == membership.memberId }
    return gExists && mExists
}

private fun membershipLabel(store: LedgerStore, membership: LedgerMembership?): String {
    // A null membership shows the localized "none" label instead of a display name.
    return membership?.let { LedgerPresentation.displayName(store, it) } ?: L10n.text("ledger.none")
}
