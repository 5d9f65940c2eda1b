/*
 * Provides the bottom-sheet editors for the ledger's catalog rows. Each editor copies the row it
 * was given into remembered local state and builds a fresh row from that state only when the user
 * saves. Store methods report success as a Boolean. On failure, the editor moves the store's error
 * into its own inline message and stays open. The member editor can open the group editor over
 * itself and adopts the id that editor reports. Private helpers supply the shared scrolling
 * layout, section cards, the save footer, the delete confirmation and avatar reading.
 */
package com.gallanex.kit.ui.ledger

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.LedgerCurrency
import com.gallanex.kit.core.LedgerDates
import com.gallanex.kit.core.LedgerEvent
import com.gallanex.kit.core.LedgerGroup
import com.gallanex.kit.core.LedgerImporter
import com.gallanex.kit.core.LedgerMember
import com.gallanex.kit.core.LedgerMembership
import com.gallanex.kit.core.LedgerPrice
import com.gallanex.kit.core.LedgerProduct
import com.gallanex.kit.core.activeGroups
import com.gallanex.kit.core.activeMembers
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.ChoiceChip
import com.gallanex.kit.ui.common.KitAlert
import com.gallanex.kit.ui.common.KitDatePickerDialog
import com.gallanex.kit.ui.common.KitDropdownRow
import com.gallanex.kit.ui.common.KitField
import com.gallanex.kit.ui.common.KitSheet
import com.gallanex.kit.ui.theme.KitDate
import com.gallanex.kit.ui.theme.hexColor
import com.gallanex.kit.ui.theme.kitPalette
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.Base64
import java.util.UUID

// The catalog editors: add or edit a member (in one group), a group, a type and an event. Each
// saves through the store and hands the saved row's id to onChanged before closing; a member
// hands back its membership's id, since records pick memberships.

/**
 * Colours offered for a membership; the first four are the demo ledger's.
 */
private val membershipColors = listOf("#F28AAF", "#9B8CF5", "#66C7A5", "#67B9EF", "#F2B45C", "#E0685E")

/**
 * Edits one membership and, unless an existing member is reused, the member behind it. A null
 * membership means adding; existing is then null as well. Prices are edited as text rows and
 * converted to minor units only on save.
 */
@Composable
fun LedgerMemberEditor(
    store: LedgerStore,
    membership: LedgerMembership?,
    onChanged: (String) -> Unit,
    onClose: () -> Unit,
) {
    val palette = kitPalette()
    val context = LocalContext.current
    val document = store.document
    // Null when adding, and also when no member has the membership's memberID.
    val existing = document.members.firstOrNull { it.id == membership?.memberID }
    // A new membership is either a new person or an existing member joining another group.
    var reuse by remember { mutableStateOf(false) }
    // Defaults to the first active member, or an empty id when no member is active; in that case
    // the reuse choice is not offered.
    var reusedID by remember { mutableStateOf(document.activeMembers.firstOrNull()?.id.orEmpty()) }
    var name by remember { mutableStateOf(existing?.name.orEmpty()) }
    var avatar by remember { mutableStateOf(existing?.avatarJPEGBase64) }
    var favorite by remember { mutableStateOf(existing?.isFavorited == true) }
    // Falls back to an empty id when there is no active group and none has been picked.
    var groupID by remember { mutableStateOf(membership?.groupID ?: document.activeGroups.firstOrNull()?.id.orEmpty()) }
    var color by remember { mutableStateOf(membership?.color ?: membershipColors.first()) }
    // Stored prices become text rows once, when the sheet opens. A currency code that
    // LedgerCurrency does not recognise is formatted as yen, but the row keeps its stored code.
    val prices = remember {
        mutableStateListOf<PriceDraft>().apply {
            membership?.prices?.forEach { price ->
                val currency = LedgerCurrency.fromCode(price.currency) ?: LedgerCurrency.JPY
                add(PriceDraft(price.productID, price.currency, currency.priceText(price.unitPriceMinor)))
            }
        }
    }
    var error by remember { mutableStateOf<String?>(null) }
    var groupEditorOpen by remember { mutableStateOf(false) }
    var deleteOpen by remember { mutableStateOf(false) }
    // A cancelled pick delivers null and changes nothing. The size limit applies to the bytes that
    // will be stored, so an image that is not kept byte for byte is measured after re-encoding. A
    // successful pick clears any earlier error.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val bytes = avatarBytes(context, uri)
        when {
            bytes == null -> error = L10n.text("ledger.member.photoError")
            bytes.size > LedgerImporter.maximumAvatarBytes -> error = L10n.text("ledger.member.photoTooLarge")
            else -> {
                avatar = Base64.getEncoder().encodeToString(bytes)
                error = null
            }
        }
    }

    // Builds the member and the membership from the form and saves both in one store call; every
    // early return leaves the sheet open.
    fun save() {
        // reusedID is never null, so a fresh id is minted only for a new person who has no
        // existing member.
        val memberID = (if (reuse) reusedID else existing?.id) ?: UUID.randomUUID().toString()
        // A reused member is saved exactly as stored, so the name, photo and favourite fields play
        // no part. If reusedID matches no member, the save stops without a message.
        val member = if (reuse) {
            document.members.firstOrNull { it.id == reusedID } ?: return
        } else {
            // The archive flag is carried over from the existing member; it is null for a new one.
            LedgerMember(memberID, name.trim(), avatar, existing?.isArchived, favorite)
        }
        // A blank price is left out; any other text must parse in its currency.
        val parsed = prices.filter { it.text.isNotBlank() }.map { draft ->
            val minor = LedgerCurrency.parsePrice(draft.text.replace(',', '.'), draft.currency)
                ?: run {
                    // Commas were turned into dots before parsing, so "1,5" is read as "1.5". The
                    // first row that fails sets the error, and because map is inline this return
                    // leaves save itself, so nothing is written.
                    error = L10n.text("ledger.invalidPrice")
                    return
                }
            // Rows naming the same product are not merged or rejected here.
            LedgerPrice(draft.productID, draft.currency, minor)
        }
        // An edited membership keeps its id and archive flag; a new one gets a fresh id.
        val saved = LedgerMembership(
            id = membership?.id ?: UUID.randomUUID().toString(),
            memberID = memberID,
            groupID = groupID,
            color = color,
            prices = parsed,
            isArchived = membership?.isArchived,
        )
        if (store.saveMember(member, saved)) {
            onChanged(saved.id)
            onClose()
        } else {
            error = store.consumeError()
        }
    }

    KitSheet(title = L10n.text(if (membership == null) "ledger.member.add" else "ledger.member.edit"), onClose = onClose) {
        EditorColumn {
            // The choice between a new person and an existing member is offered only when adding
            // and only while some member is active.
            if (membership == null && document.activeMembers.isNotEmpty()) {
                EditorSection(L10n.text("ledger.member.identity")) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ChoiceChip(L10n.text("ledger.member.add"), !reuse) { reuse = false }
                        ChoiceChip(L10n.text("ledger.member.reuse"), reuse) { reuse = true }
                    }
                    if (reuse) {
                        KitDropdownRow(
                            L10n.text("ledger.member.existing"),
                            reusedID,
                            document.activeMembers.map { it.id to it.name },
                            { reusedID = it },
                        )
                    }
                    Text(L10n.text("ledger.member.identityHint"), color = palette.muted, fontSize = 11.sp)
                }
            }
            // Reusing a member hides the details, since save ignores them in that case.
            if (!reuse) {
                EditorSection(L10n.text("ledger.member")) {
                    KitField(L10n.text("ledger.member.name"), name) { name = it }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // When there is no existing member, the preview is a member with an empty
                        // id and name that carries only the chosen photo, drawn in the chosen
                        // colour.
                        LedgerAvatar(existing?.copy(avatarJPEGBase64 = avatar) ?: LedgerMember("", "", avatar), color, 46.dp)
                        Spacer(Modifier.width(12.dp))
                        // The picker is limited to image MIME types; its result goes through
                        // photoPicker's callback above.
                        Row(Modifier.clickable { photoPicker.launch("image/*") }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.PhotoCamera, null, Modifier.size(16.dp), tint = palette.accentText)
                            Spacer(Modifier.width(6.dp))
                            Text(L10n.text("ledger.member.photo"), color = palette.accentText, fontSize = 14.sp)
                        }
                        Spacer(Modifier.weight(1f))
                        // Removing the photo changes only the form; the stored member changes on
                        // save.
                        if (avatar != null) {
                            Text(L10n.text("ledger.member.removePhoto"), color = palette.warningText, fontSize = 13.sp, modifier = Modifier.clickable { avatar = null })
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(L10n.text("ledger.member.favorite"), color = palette.ink, fontSize = 14.sp)
                            Text(L10n.text("ledger.member.favoriteHint"), color = palette.muted, fontSize = 11.sp)
                        }
                        Switch(checked = favorite, onCheckedChange = { favorite = it }, colors = SwitchDefaults.colors(checkedTrackColor = palette.accentFill))
                    }
                }
            }
            EditorSection(L10n.text("ledger.member.affiliation")) {
                // An existing membership keeps its group, since its records are filed under it.
                if (membership == null) {
                    KitDropdownRow(L10n.text("ledger.chooseGroup"), groupID, document.activeGroups.map { it.id to it.name }, { groupID = it })
                    // The nested group editor reports the new group's id, and that id becomes the
                    // selected group here.
                    EditorAction(Icons.Filled.Add, L10n.text("ledger.addGroup")) { groupEditorOpen = true }
                } else {
                    // The lookup covers all groups, archived ones included; an id that is not
                    // found shows an empty name.
                    Text(document.groups.firstOrNull { it.id == groupID }?.name.orEmpty(), color = palette.ink, fontSize = 15.sp)
                }
                Text(L10n.text("ledger.groupColor"), color = palette.muted, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The selected swatch gets a 3 dp ink ring and the others a zero-width border.
                    membershipColors.forEach { option ->
                        Spacer(
                            Modifier.size(30.dp).background(hexColor(option), CircleShape)
                                .border(if (option == color) 3.dp else 0.dp, palette.ink, CircleShape)
                                .clickable { color = option },
                        )
                    }
                }
            }
            EditorSection(L10n.text("ledger.member.prices")) {
                // Each edit replaces the row at its index with a copy, so the state list sees a
                // new element and recomposes. The callbacks use the draft from the composition
                // that drew them.
                prices.forEachIndexed { index, draft ->
                    KitDropdownRow(
                        L10n.text("ledger.type"),
                        draft.productID,
                        document.products.map { it.id to LedgerPresentation.productDisplayName(it) },
                        { prices[index] = draft.copy(productID = it) },
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // Changing the currency keeps the typed text, which is then parsed in
                            // the new currency on save.
                            KitDropdownRow(
                                L10n.text("ledger.currency"),
                                draft.currency,
                                LedgerCurrency.entries.map { it.code to it.code },
                                { prices[index] = draft.copy(currency = it) },
                            )
                        }
                        // The decimal keyboard only shapes input; the text is not checked until
                        // save.
                        TextField(
                            value = draft.text,
                            onValueChange = { prices[index] = draft.copy(text = it) },
                            modifier = Modifier.width(120.dp),
                            placeholder = { Text(L10n.text("ledger.unitPrice"), fontSize = 12.sp) },
                            textStyle = TextStyle(color = palette.ink, fontSize = 15.sp, textAlign = TextAlign.End),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                focusedIndicatorColor = palette.line,
                                unfocusedIndicatorColor = palette.line,
                            ),
                        )
                        // Removing a row shifts every later row up one index.
                        Icon(Icons.Filled.Close, L10n.text("ledger.delete"), Modifier.size(20.dp).clickable { prices.removeAt(index) }, tint = palette.muted)
                    }
                }
                // A new row starts with the first type in yen, the ledger's default currency.
                EditorAction(Icons.Filled.Add, L10n.text("ledger.catalog.add")) {
                    // When there are no products, the new row gets an empty product id.
                    prices.add(PriceDraft(document.products.firstOrNull()?.id.orEmpty(), LedgerCurrency.JPY.code, ""))
                }
                Text(L10n.text("ledger.member.pricesHint"), color = palette.muted, fontSize = 11.sp)
            }
            EditorFooter(error, LedgerCatalogEditorsLabels.memberSaveButton, ::save)
            // Delete is offered only for an existing member, and it removes the member by its id,
            // not just this membership.
            if (existing != null) {
                EditorAction(Icons.Filled.Delete, L10n.text("ledger.member.delete"), palette.warningText) { deleteOpen = true }
            }
        }
    }
    // The group editor is composed after the member sheet; closing it only clears its flag, so the
    // member editor stays open.
    if (groupEditorOpen) {
        LedgerGroupEditor(store, null, onChanged = { groupID = it }, onClose = { groupEditorOpen = false })
    }
    // A successful delete closes the member editor as well.
    if (deleteOpen && existing != null) {
        EditorDeleteAlert(store, "ledger.member", { store.deleteMember(existing.id) }, { error = it }, { deleteOpen = false }, onClose)
    }
}

/**
 * Edits only a group's name, which is saved trimmed. An edited group keeps its id and archive
 * flag; a new one gets a fresh id. Rejecting a name is left to upsertGroup.
 */
@Composable
fun LedgerGroupEditor(
    store: LedgerStore,
    group: LedgerGroup?,
    onChanged: (String) -> Unit,
    onClose: () -> Unit,
) {
    var name by remember { mutableStateOf(group?.name.orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    var deleteOpen by remember { mutableStateOf(false) }
    KitSheet(title = L10n.text(if (group == null) "ledger.group.add" else "ledger.group.edit"), onClose = onClose) {
        EditorColumn {
            KitField(L10n.text("ledger.group.name"), name) { name = it }
            EditorFooter(error, LedgerCatalogEditorsLabels.groupSaveButton) {
                val saved = LedgerGroup(group?.id ?: UUID.randomUUID().toString(), name.trim(), group?.isArchived)
                if (store.upsertGroup(saved)) {
                    onChanged(saved.id)
                    onClose()
                } else {
                    error = store.consumeError()
                }
            }
            // Only an existing group can be deleted.
            if (group != null) {
                EditorAction(Icons.Filled.Delete, L10n.text("ledger.group.delete"), kitPalette().warningText) { deleteOpen = true }
            }
        }
    }
    if (deleteOpen && group != null) {
        EditorDeleteAlert(store, "ledger.group", { store.deleteGroup(group.id) }, { error = it }, { deleteOpen = false }, onClose)
    }
}

/**
 * The name field starts from LedgerPresentation.productDisplayName, and save writes back the
 * trimmed field text, so saving without edits stores whatever that function shows.
 */
@Composable
fun LedgerProductEditor(
    store: LedgerStore,
    product: LedgerProduct?,
    onChanged: (String) -> Unit,
    onClose: () -> Unit,
) {
    var name by remember { mutableStateOf(product?.let { LedgerPresentation.productDisplayName(it) }.orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    KitSheet(title = L10n.text(if (product == null) "ledger.product.add" else "ledger.product.edit"), onClose = onClose) {
        EditorColumn {
            KitField(L10n.text("ledger.product.name"), name) { name = it }
            EditorFooter(error, LedgerCatalogEditorsLabels.productSaveButton) {
                val saved = LedgerProduct(product?.id ?: UUID.randomUUID().toString(), name.trim())
                if (store.upsertProduct(saved)) {
                    onChanged(saved.id)
                    onClose()
                } else {
                    error = store.consumeError()
                }
            }
        }
    }
}

/**
 * An event without a date opens with today picked but the switch off, so nothing is written to
 * date unless the switch is turned on.
 */
@Composable
fun LedgerEventEditor(
    store: LedgerStore,
    event: LedgerEvent?,
    onChanged: (String) -> Unit,
    onClose: () -> Unit,
) {
    val palette = kitPalette()
    var name by remember { mutableStateOf(event?.name.orEmpty()) }
    // The date is optional on events; the switch decides whether one is written.
    var hasDate by remember { mutableStateOf(event?.date != null) }
    // LedgerPresentation.date turns the stored text into a LocalDate for the picker, and
    // LedgerDates.string turns it back on save.
    var date by remember { mutableStateOf(event?.date?.let { LedgerPresentation.date(it) } ?: LocalDate.now()) }
    var city by remember { mutableStateOf(event?.city.orEmpty()) }
    var venue by remember { mutableStateOf(event?.venue.orEmpty()) }
    var address by remember { mutableStateOf(event?.address.orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    var datePickerOpen by remember { mutableStateOf(false) }
    KitSheet(title = L10n.text(if (event == null) "ledger.event.add" else "ledger.event.edit"), onClose = onClose) {
        EditorColumn {
            KitField(L10n.text("ledger.event.name"), name) { name = it }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L10n.text("ledger.event.hasDate"), color = palette.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Switch(checked = hasDate, onCheckedChange = { hasDate = it }, colors = SwitchDefaults.colors(checkedTrackColor = palette.accentFill))
            }
            // Turning the switch off keeps the picked date, so turning it on again restores it.
            if (hasDate) {
                EditorAction(Icons.Filled.CalendarMonth, KitDate.string(date, "yyyy MMM d EEE")) { datePickerOpen = true }
            }
            KitField(L10n.text("ledger.city"), city) { city = it }
            KitField(L10n.text("ledger.venue"), venue) { venue = it }
            KitField(L10n.text("ledger.address"), address) { address = it }
            EditorFooter(error, LedgerCatalogEditorsLabels.eventSaveButton) {
                // Blank optional fields are stored as null, while the name is kept even when it is
                // empty after trimming.
                val saved = LedgerEvent(
                    id = event?.id ?: UUID.randomUUID().toString(),
                    name = name.trim(),
                    date = if (hasDate) LedgerDates.string(date) else null,
                    city = city.trim().ifEmpty { null },
                    venue = venue.trim().ifEmpty { null },
                    address = address.trim().ifEmpty { null },
                )
                if (store.upsertEvent(saved)) {
                    onChanged(saved.id)
                    onClose()
                } else {
                    error = store.consumeError()
                }
            }
        }
    }
    // The picker writes the chosen date straight into the form and closes through its own
    // callback.
    if (datePickerOpen) {
        KitDatePickerDialog(date, { date = it }) { datePickerOpen = false }
    }
}

/**
 * The editors show a failed save inline, so the store's error is taken over and cleared there
 * instead of also raising the ledger's storage alert.
 */
private fun LedgerStore.consumeError(): String? = storageError.also { storageError = null }

/**
 * A JPEG file is kept byte for byte; any other image is re-encoded as JPEG. Null when the file
 * cannot be read as an image.
 */
private fun avatarBytes(context: Context, uri: Uri): ByteArray? {
    // A failure to open or read the file, or a provider that yields no stream, gives null. The
    // whole file is read into memory.
    val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return null
    // Data that passes this prefix check is returned untouched; data of two bytes or fewer always
    // goes on to decoding.
    if (bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) return bytes
    // BitmapFactory returns null for data it cannot decode, and that ends here as null.
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
    // The image is re-encoded at quality 90, and the caller checks the size of the result.
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}

/**
 * The content scrolls, so long forms such as a membership's price list stay reachable.
 */
@Composable
private fun EditorColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}

/**
 * Groups related fields in a rounded card, with the title in muted text above them.
 */
@Composable
private fun EditorSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    val palette = kitPalette()
    Column(
        Modifier.fillMaxWidth().background(palette.surface, RoundedCornerShape(14.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = palette.muted, fontSize = 12.sp)
        content()
    }
}

/**
 * The default tint is read from the palette at the call site, because a composable's default
 * arguments are evaluated during composition.
 */
@Composable
private fun EditorAction(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, tint: Color = kitPalette().accentText, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(16.dp), tint = tint)
        Spacer(Modifier.width(8.dp))
        Text(title, color = tint, fontSize = 15.sp)
    }
}

// The error of the last save, if any, above the save button.
@Composable
private fun EditorFooter(error: String?, label: @Composable RowScope.() -> Unit, onSave: () -> Unit) {
    val palette = kitPalette()
    // A null error draws nothing, so the button sits right under the form.
    error?.let { Text(it, color = palette.warningText, fontSize = 12.sp) }
    Button(
        onClick = onSave,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = palette.accentFill, contentColor = palette.onAccent),
        content = label,
    )
    // Leaves room below the button at the end of the scrolling column.
    Spacer(Modifier.height(24.dp))
}

/**
 * Asks before removing a member or group ([prefix] picks the keys); the row is archived, so its
 * records stay.
 */
@Composable
private fun EditorDeleteAlert(
    store: LedgerStore,
    prefix: String,
    delete: () -> Boolean,
    onError: (String?) -> Unit,
    onDismiss: () -> Unit,
    onClose: () -> Unit,
) {
    // The alert closes before delete runs, whatever the outcome. On success the editor closes too;
    // otherwise the store's error becomes the editor's message. Keys are built from prefix, as in
    // ledger.group.deleteTitle.
    KitAlert(
        title = L10n.text("$prefix.deleteTitle"),
        message = L10n.text("$prefix.deleteMessage"),
        confirmLabel = L10n.text("$prefix.delete"),
        onConfirm = {
            onDismiss()
            if (delete()) onClose() else onError(store.consumeError())
        },
        onDismiss = onDismiss,
        destructive = true,
    )
}
