/*
 * A Compose sheet for creating or editing one diary entry. It keeps an editable draft and the last
 * saved copy in state, and it writes to DiaryStore only through the local flushSave function.
 * Saves run half a second after each draft change. They also run on lifecycle ON_STOP, when the
 * sheet closes, before the publish sheet opens, and on retry. Event fields can be filled from a
 * LedgerStore event, either chosen in a dropdown or created in LedgerEventEditor. A separate
 * effect copies the picked date into the draft. Deletion goes through a confirm alert and sets a
 * flag that makes every later save do nothing.
 */
package com.gallanex.kit.ui.diary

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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.gallanex.kit.core.DiaryCore
import com.gallanex.kit.core.DiaryEntry
import com.gallanex.kit.core.DiaryStatus
import com.gallanex.kit.data.DiaryStore
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.KitAlert
import com.gallanex.kit.ui.common.KitDatePickerDialog
import com.gallanex.kit.ui.common.KitDropdownRow
import com.gallanex.kit.ui.common.KitField
import com.gallanex.kit.ui.common.KitSheet
import com.gallanex.kit.ui.ledger.LedgerEventEditor
import com.gallanex.kit.ui.ledger.LedgerPresentation
import com.gallanex.kit.ui.theme.KitDate
import com.gallanex.kit.ui.theme.kitPalette
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Passing a null entry starts a new entry. The remembered states below take their first values
 * from the first composition only, so a different entry passed in a later recomposition does not
 * reset the draft.
 */
@Composable
fun DiaryEditor(
    store: DiaryStore,
    ledgerStore: LedgerStore,
    entry: DiaryEntry?,
    onClose: () -> Unit
) {
    val palette = kitPalette()
    val initial = entry ?: DiaryEntry()
    var draft by remember { mutableStateOf(initial) }
    // The last copy known to be stored. For a new entry it stays null until the first successful
    // save. It decides the sheet title, whether the delete row appears, and what counts as a
    // change.
    var original by remember { mutableStateOf(entry) }
    // The picker keeps its own date value. The effect keyed on selectedDate formats it back into
    // draft.event.date, so setting this value is enough to change the draft's date.
    var selectedDate by remember { mutableStateOf(LedgerPresentation.date(initial.event.date)) }
    // An empty string stands for no linked ledger event. It matches the key of the first dropdown
    // option built below.
    var ledgerEventId by remember { mutableStateOf(initial.event.ledgerEventID.orEmpty()) }
    // Tags are kept as the raw text the user typed, so the field never rewrites their commas or
    // spacing. The draft holds only the parsed list.
    var tags by remember { mutableStateOf(initial.tags.joinToString(", ")) }
    // This holds an L10n key, not display text. The status row turns it into text with L10n.text.
    var saveState by remember { mutableStateOf("diary.saved") }
    var error by remember { mutableStateOf<String?>(null) }
    var wasDeleted by remember { mutableStateOf(false) }
    var showEventEditor by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }
    var showPublish by remember { mutableStateOf(false) }
    var showConfirmDelete by remember { mutableStateOf(false) }

    // For a new entry, the draft counts as changed only once isMeaningfulContent is true, so an
    // empty new entry is never written. After the first save, original is non-null, so any
    // difference from the stored copy is saved, including clearing all the text.
    val hasMeaningfulContent = draft.isMeaningfulContent
    val hasUnsavedChange =
        !wasDeleted && (original != null || hasMeaningfulContent) && draft != original

    // Returns true when there is nothing to save or the store accepted the entry, and false on a
    // store failure. The close, publish and delete paths rely on this result. It reads
    // hasUnsavedChange as computed in the composition that created this function.
    fun flushSave(): Boolean {
        if (wasDeleted || !hasUnsavedChange) {
            return true
        }

        // updatedAt never moves backwards. If the device clock reads 10:00 but the stored
        // updatedAt is 10:05, the saved value stays 10:05.
        val latest = draft.copy(
            updatedAt = maxOf(
                Instant.now(),
                maxOf(draft.createdAt, draft.updatedAt)
            )
        )
        return if (store.upsertEntry(latest)) {
            // Setting draft and original to the same value makes hasUnsavedChange false. The draft
            // change restarts the autosave effect, which then only marks the status as saved.
            draft = latest
            original = latest
            saveState = "diary.saved"
            error = null
            true
        } else {
            // Prefers the store's own error text and falls back to a generic localized message.
            // The retry link stays visible while this is non-null.
            error = store.storageError ?: L10n.text("diary.saveError")
            saveState = "diary.saveError"
            false
        }
    }

    // Debounced autosave after each edit of the draft.
    LaunchedEffect(draft) {
        // When nothing needs saving, the status switches to saved only if no error is showing, so
        // a failed save keeps its warning until a save succeeds.
        if (!hasUnsavedChange) {
            if (error == null) {
                saveState = "diary.saved"
            }
            return@LaunchedEffect
        }

        saveState = "diary.saving"
        // A new draft value cancels this coroutine and starts another one. Typing faster than
        // every 500 ms therefore saves only the last draft, once the user pauses.
        delay(500)
        flushSave()
    }

    // Save pending edits when the screen goes to the background.
    val currentFlushSave by rememberUpdatedState(::flushSave)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is moved if the owner changes, and removed
    // when the editor leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Goes through rememberUpdatedState so the observer, created only once per owner,
                // calls the flushSave from the latest composition with the current change check.
                currentFlushSave()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // The title depends on original, so a new entry switches to the edit title after its first
    // successful save.
    KitSheet(
        if (original == null) L10n.text("diary.add") else L10n.text("diary.edit"),
        {
            // The sheet closes only if the save succeeded. On a store failure it stays open and
            // shows the error, so unsaved text is not lost.
            if (flushSave()) {
                onClose()
            }
        }
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Column(
                    Modifier.fillMaxWidth()
                        .background(palette.surface, RoundedCornerShape(14.dp))
                        .padding(14.dp)
                ) {
                    Text(
                        L10n.text("diary.titleField"),
                        color = palette.muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    TextField(
                        draft.title,
                        { draft = draft.copy(title = it) },
                        Modifier.fillMaxWidth(),
                        textStyle = TextStyle(
                            color = palette.ink,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold
                        ),
                        placeholder = {
                            Text(L10n.text("diary.titleField"), color = palette.muted)
                        },
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            focusedIndicatorColor = palette.line,
                            unfocusedIndicatorColor = palette.line
                        )
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        L10n.text("diary.body"),
                        color = palette.muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    TextField(
                        draft.body,
                        { draft = draft.copy(body = it) },
                        Modifier.fillMaxWidth().height(310.dp),
                        placeholder = {
                            Text(
                                L10n.text("diary.bodyHint"),
                                color = palette.muted,
                                fontSize = 15.sp
                            )
                        },
                        textStyle = TextStyle(color = palette.ink, fontSize = 16.sp),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            focusedIndicatorColor = palette.line,
                            unfocusedIndicatorColor = palette.line
                        )
                    )
                    // The icon and text colors both switch on error. The text shows the current
                    // saveState key as saving, saved or save error.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            if (error == null) Icons.Filled.CheckCircle else Icons.Filled.ErrorOutline,
                            contentDescription = null,
                            Modifier.size(14.dp),
                            tint = if (error == null) palette.muted else palette.warningText
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            L10n.text(saveState),
                            color = if (error == null) palette.muted else palette.warningText,
                            fontSize = 12.sp
                        )
                        Spacer(Modifier.weight(1f))
                        // The retry link calls flushSave directly. On success it clears the error
                        // and resets the status to saved.
                        if (error != null) {
                            Text(
                                L10n.text("diary.retry"),
                                color = palette.accentText,
                                fontSize = 12.sp,
                                modifier = Modifier.clickable {
                                    flushSave()
                                }
                            )
                        }
                    }
                    // The full error message is shown under the status line whenever a save or
                    // delete has failed.
                    error?.let {
                        Text(it, color = palette.warningText, fontSize = 12.sp)
                    }
                    Text(
                        L10n.text("diary.autosaveHint"),
                        color = palette.muted,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }

                Column(
                    Modifier.fillMaxWidth()
                        .background(palette.surface, RoundedCornerShape(14.dp))
                        .padding(14.dp)
                ) {
                    Text(
                        L10n.text("diary.summary"),
                        color = palette.muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    TextField(
                        draft.summary,
                        { draft = draft.copy(summary = it) },
                        Modifier.fillMaxWidth().height(110.dp),
                        textStyle = TextStyle(color = palette.ink, fontSize = 15.sp),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            focusedIndicatorColor = palette.line,
                            unfocusedIndicatorColor = palette.line
                        )
                    )
                }

                Column(
                    Modifier.fillMaxWidth()
                        .background(palette.surface, RoundedCornerShape(14.dp))
                        .padding(14.dp)
                ) {
                    KitField(
                        L10n.text("diary.tags"),
                        tags
                    ) {
                        tags = it
                        // Tags are parsed on every keystroke. The new draft restarts the debounced
                        // autosave like any other edit.
                        draft = draft.copy(tags = DiaryCore.parseTags(it))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            L10n.text("diary.status"),
                            color = palette.ink,
                            fontSize = 15.sp
                        )
                        Spacer(Modifier.weight(1f))
                        Row(
                            Modifier.background(palette.surfaceMuted, RoundedCornerShape(10.dp))
                                .padding(3.dp)
                        ) {
                            // Only two of the statuses can be chosen here. Tapping the status that
                            // is already selected copies an equal draft, which does not count as a
                            // state change under mutableStateOf's default equality check.
                            listOf(DiaryStatus.draft, DiaryStatus.ready).forEach { state ->
                                Box(
                                    Modifier.background(
                                        if (draft.status == state) palette.surface else Color.Transparent,
                                        RoundedCornerShape(8.dp)
                                    )
                                        .clickable {
                                            draft = draft.copy(status = state)
                                        }
                                        .padding(12.dp, 7.dp)
                                ) {
                                    Text(
                                        L10n.text(
                                            if (state == DiaryStatus.ready) {
                                                "diary.filter.ready"
                                            } else {
                                                "diary.filter.draft"
                                            }
                                        ),
                                        color = if (draft.status == state) {
                                            palette.accentText
                                        } else {
                                            palette.muted
                                        },
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                            }
                        }
                    }
                    Text(
                        L10n.text("diary.tagsHint"),
                        color = palette.muted,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }

                Column(
                    Modifier.fillMaxWidth()
                        .background(palette.surface, RoundedCornerShape(14.dp))
                        .padding(14.dp)
                ) {
                    Text(
                        L10n.text("diary.eventSection"),
                        color = palette.muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The first option, with an empty key, represents manual entry and matches the
                    // empty ledgerEventId.
                    val eventOptions = mutableListOf("" to L10n.text("diary.manualEvent"))
                    // Each label joins name, city and venue, leaving out empty parts. For example,
                    // name "Fair", city null and venue "Hall B" give "Fair · Hall B".
                    eventOptions.addAll(
                        ledgerStore.document.events.map { event ->
                            event.id to listOf(event.name, event.city ?: "", event.venue ?: "")
                                .filter { it.isNotEmpty() }
                                .joinToString(" \u00b7 ")
                        }
                    )
                    // Keep a linked event selectable even when it is no longer in the ledger.
                    val linkedEventId = draft.event.ledgerEventID
                    // The extra option uses the draft's stored event name as its label, since the
                    // ledger no longer has a name for that id.
                    if (linkedEventId != null && ledgerStore.document.events.none { it.id == linkedEventId }) {
                        eventOptions.add(linkedEventId to draft.event.name)
                    }
                    KitDropdownRow(
                        L10n.text("diary.chooseEvent"),
                        ledgerEventId,
                        eventOptions,
                        onSelect = {
                            ledgerEventId = it
                            if (it.isNotEmpty()) {
                                // Choosing a ledger event replaces the whole event context with
                                // DiaryCore.context, which is also given the current date. The
                                // picker is then moved to the context's date. If the id is not in
                                // the ledger, as with an orphaned option, only the dropdown
                                // selection changes.
                                ledgerStore.document.events.firstOrNull { event -> event.id == it }
                                    ?.let { event ->
                                        val context = DiaryCore.context(event, draft.event.date)
                                        draft = draft.copy(event = context)
                                        selectedDate = LedgerPresentation.date(context.date)
                                    }
                            } else {
                                // Switching to manual entry removes only the link. The name, city,
                                // venue, address and date stay as they were, so the user can edit
                                // them.
                                draft = draft.copy(
                                    event = draft.event.copy(ledgerEventID = null)
                                )
                            }
                        },
                        placeholder = L10n.text("diary.manualEvent")
                    )

                    // Opens LedgerEventEditor to create a new ledger event. Its save callback
                    // below links the new event to the draft.
                    Row(
                        Modifier.fillMaxWidth().clickable { showEventEditor = true }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Filled.Add, null, tint = palette.accentText, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            L10n.text("ledger.addEvent"),
                            color = palette.accentText,
                            fontSize = 15.sp
                        )
                    }
                    // Opens the date picker. The chosen date reaches the draft through the
                    // selectedDate effect.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().clickable { showDatePicker = true }.padding(vertical = 8.dp)
                    ) {
                        Text(L10n.text("ledger.date"), color = palette.ink, fontSize = 15.sp)
                        Spacer(Modifier.weight(1f))
                        Text(
                            KitDate.string(selectedDate, "yyyy MMM d EEE"),
                            color = palette.accentText,
                            fontSize = 15.sp
                        )
                    }
                    // These fields edit draft.event directly and leave ledgerEventID unchanged, so
                    // a linked entry can carry details that differ from its ledger event.
                    KitField(L10n.text("ledger.event"), draft.event.name) { draft = draft.copy(event = draft.event.copy(name = it)) }
                    KitField(L10n.text("ledger.city"), draft.event.city) { draft = draft.copy(event = draft.event.copy(city = it)) }
                    KitField(L10n.text("ledger.venue"), draft.event.venue) { draft = draft.copy(event = draft.event.copy(venue = it)) }
                    KitField(L10n.text("ledger.address"), draft.event.address) { draft = draft.copy(event = draft.event.copy(address = it)) }
                }

                // Enabled only when there is meaningful content. The publish sheet opens only
                // after flushSave succeeds, so it never opens while a save is failing.
                Button(
                    onClick = {
                        if (flushSave()) {
                            showPublish = true
                        }
                    },
                    Modifier.fillMaxWidth().height(50.dp),
                    enabled = hasMeaningfulContent,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = palette.surface,
                        contentColor = palette.accentText
                    ),
                    shape = RoundedCornerShape(14.dp),
                    content = ComposableSingletonsDiaryEditor.exportButtonContent
                )

                // The delete row appears only for an entry that has been stored at least once,
                // because original is non-null only then.
                if (original != null) {
                    Row(
                        Modifier.fillMaxWidth().clickable { showConfirmDelete = true }.padding(vertical = 10.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Filled.Delete,
                            null,
                            tint = palette.warningText,
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            L10n.text("diary.delete"),
                            color = palette.warningText,
                            fontSize = 15.sp
                        )
                    }
                }
                Spacer(Modifier.height(30.dp))
            }
        }
    }

    // Mirror the picked date into the draft's event context.
    LaunchedEffect(selectedDate) {
        // This also runs on the first composition. If the stored date string is not in the
        // formatter's form, it is rewritten. For an existing entry, that makes the draft differ
        // from original and starts an autosave.
        if (draft.event.date != LedgerPresentation.dateFormatter.format(selectedDate)) {
            draft = draft.copy(
                event = draft.event.copy(date = LedgerPresentation.dateFormatter.format(selectedDate))
            )
        }
    }

    // The picker only sets selectedDate and dismisses itself through the second callback.
    if (showDatePicker) {
        KitDatePickerDialog(
            selectedDate,
            { selectedDate = it },
            { showDatePicker = false }
        )
    }

    // The null argument asks for a new event. The callback gets the saved id, looks it up in the
    // ledger and links it just as a dropdown choice would, including moving the picker date.
    if (showEventEditor) {
        LedgerEventEditor(
            ledgerStore,
            null,
            { id ->
                ledgerStore.document.events.firstOrNull { it.id == id }?.let { event ->
                    ledgerEventId = id
                    val context = DiaryCore.context(event, draft.event.date)
                    draft = draft.copy(event = context)
                    selectedDate = LedgerPresentation.date(context.date)
                }
            },
            { showEventEditor = false }
        )
    }

    if (showPublish) {
        // The publish sheet receives the draft as it was at this composition.
        DiaryPublishSheet(draft) { showPublish = false }
    }

    // Also requires original, so the alert cannot try to delete an entry that was never stored.
    if (showConfirmDelete && original != null) {
        KitAlert(
            L10n.text("diary.deleteTitle"),
            L10n.text("diary.deleteMessage"),
            L10n.text("diary.delete"),
            {
                showConfirmDelete = false
                // wasDeleted is set before onClose. After that, flushSave returns at once, so a
                // pending autosave or the ON_STOP observer cannot write the deleted entry back.
                if (store.deleteEntry(draft.id)) {
                    wasDeleted = true
                    onClose()
                } else {
                    // On failure the sheet stays open with the store's error text, and the status
                    // shows a save error.
                    error = store.storageError
                    saveState = "diary.saveError"
                }
            },
            { showConfirmDelete = false },
            true
        )
    }
}
