/*
 * Provides three bottom sheets for the schedule feature: an importer for timetable JSON, a picker
 * that chooses which events are shown and deletes them, and a detail view for one session. Each
 * sheet reads and changes data only through the ScheduleStore it is given, and reports back
 * through callbacks. ImportSheet moves text from a paste box, a file picker or the template button
 * through ScheduleImporter into a preview, and applies it only on an explicit tap.
 * EventSelectionSheet never keeps its own copy of the selection: it derives the next set and hands
 * it to onSelection.
 */
package com.gallanex.kit.ui.schedule

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.FestivalEvent
import com.gallanex.kit.core.ImportError
import com.gallanex.kit.core.ScheduleDemo
import com.gallanex.kit.core.ScheduleDocument
import com.gallanex.kit.core.ScheduleImporter
import com.gallanex.kit.core.SessionKind
import com.gallanex.kit.data.ScheduleStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.KitAlert
import com.gallanex.kit.ui.common.KitDemoSection
import com.gallanex.kit.ui.common.KitDivider
import com.gallanex.kit.ui.common.KitSheet
import com.gallanex.kit.ui.theme.KitDate
import com.gallanex.kit.ui.theme.hexColor
import com.gallanex.kit.ui.theme.kitPalette
import java.time.ZoneId

/**
 * Holds composable lambdas as object-level values, so the two buttons and the list footer get the
 * same lambda instance on every recomposition instead of a new one each pass.
 */
internal object ScheduleSheetsLabels {
    internal val validateLabel: @Composable RowScope.() -> Unit = { Text(text = L10n.text("import.validate"), fontWeight = FontWeight.SemiBold) }
    internal val applyLabel: @Composable RowScope.() -> Unit = { Text(text = L10n.text("import.apply"), fontWeight = FontWeight.SemiBold) }
    internal val listEndSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
}

/**
 * Import flow: the user pastes JSON or picks files, validates it into `document`, and only then
 * sees a preview with an Apply button. Any edit to the text drops `document`, so Apply can never
 * commit a document that no longer matches the text. Apply calls store.importDocument and then
 * onClose, in that order, so the sheet closes only after the store has been given the document.
 * `text`, `document`, `error` and `copied` live in remember and last only while this composition
 * does.
 */
@Composable
fun ImportSheet(store: ScheduleStore, onClose: () -> Unit) {
    val palette = kitPalette()
    val context = LocalContext.current
    var text by remember { mutableStateOf("") }
    var document by remember { mutableStateOf<ScheduleDocument?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var copied by remember { mutableStateOf(false) }

    // Import one or more JSON files: each is read as UTF-8 text and parsed by the
    // same ScheduleImporter as pasted JSON, and their events are merged.
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // Any exception while reading, parsing or re-encoding aborts the whole batch. One bad file
        // means none of the picked files are imported, and the catch shows the reason.
        try {
            // Starts from an empty document and concatenates each file's events in the order the
            // picker returned them. Picking files with 2 and 3 events gives a merged list of 5.
            // Only the events of the parsed files are carried over.
            var merged = ScheduleDocument(events = emptyList())
            for (uri in uris) {
                // A null stream is turned into an exception, so an unreadable file goes down the
                // same error path as malformed JSON.
                val fileText = context.contentResolver.openInputStream(uri)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    ?: throw IllegalStateException("Unreadable file")
                val parsed = ScheduleImporter.parse(fileText)
                merged = merged.copy(events = merged.events + parsed.events)
            }
            // Round-trip the merged document so it is validated like pasted text.
            val canonical = ScheduleImporter.encode(merged)
            // The parsed result is discarded. Only a thrown exception matters here, because it
            // jumps to the catch before any state is set.
            ScheduleImporter.parse(canonical)
            // Accepts the merge only if at least one event has a session. Two events with 0 and 3
            // sessions pass; two events with 0 and 0 sessions show the empty message. An empty
            // event list also fails, so this matches the Validate button's test.
            if (merged.events.any { it.sessions.isNotEmpty() }) {
                // Assigned directly rather than through onValueChange, so `document` set on the
                // next line survives. The LaunchedEffect keyed on `text` then clears `error`,
                // which is already null here.
                text = canonical
                document = merged
                error = null
            } else {
                document = null
                error = L10n.text("import.empty")
            }
        } catch (e: Exception) {
            document = null
            error = importErrorMessage(e)
        }
    }

    // Clear a stale error as soon as the text changes.
    LaunchedEffect(text) {
        // Keyed on `text`, so this runs once on first composition and again after every distinct
        // text value. It does not run when only `error` changes, which is why the Validate button
        // can set an error without it being wiped at once.
        error = null
    }

    KitSheet(L10n.text("import.title"), onClose) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(56.dp).background(palette.surface, RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Download,
                        contentDescription = null,
                        modifier = Modifier.size(26.dp),
                        tint = palette.accentText,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(L10n.text("import.paste"), color = palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text("JSON · UTF-8", color = palette.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            }

            Spacer(Modifier.height(18.dp))
            // Import one or more JSON files via the system picker, or copy the bundled
            // example template to the clipboard.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Plain-text and generic binary types are offered as well, so a JSON file the
                // provider does not tag as JSON can still be picked. The parser then decides
                // whether it is usable.
                Row(
                    Modifier.clickable { fileLauncher.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.FolderOpen,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = palette.ink,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(L10n.text("import.file"), color = palette.ink, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
                Spacer(Modifier.weight(1f))
                Row(
                    // Copy the bundled template asset; if it cannot be read, fall back
                    // to the encoded demo document.
                    Modifier.clickable {
                        // The asset is tried first. If it cannot be opened or read, the demo
                        // document is encoded instead. If that also fails, orEmpty yields an empty
                        // clip, and `copied` still becomes true.
                        val template = runCatching {
                            context.assets.open("timetable-template.json")
                                .bufferedReader(Charsets.UTF_8).use { it.readText() }
                        }.getOrElse {
                            runCatching { ScheduleImporter.encode(ScheduleDemo.document()) }.getOrNull().orEmpty()
                        }
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(
                            ClipData.newPlainText("timetable-template.json", template),
                        )
                        // Never reset while this sheet is composed, so after the first tap the
                        // button keeps showing the check icon and the copied label.
                        copied = true
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (copied) Icons.Filled.Check else Icons.Filled.ContentCopy,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = palette.ink,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        L10n.text(if (copied) "import.copied" else "import.copyTemplate"),
                        color = palette.ink,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            // Typing clears `document` but not `error`; the LaunchedEffect on `text` clears the
            // error after the change.
            TextField(
                value = text,
                onValueChange = {
                    text = it
                    document = null
                },
                modifier = Modifier.fillMaxWidth().height(230.dp),
                textStyle = TextStyle(color = palette.ink, fontSize = 12.sp, fontFamily = FontFamily.Monospace),
                placeholder = {
                    Text(L10n.text("import.placeholder"), color = palette.muted, fontSize = 12.sp)
                },
                shape = RoundedCornerShape(14.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = palette.surface,
                    unfocusedContainerColor = palette.surface,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Text,
                ),
            )
            Spacer(Modifier.height(14.dp))
            // Enabled only for non-blank text, so whitespace alone cannot be parsed. Parse
            // failures and documents whose events all lack sessions both leave `document` null,
            // which hides the preview and its Apply button.
            Button(
                onClick = {
                    try {
                        val parsed = ScheduleImporter.parse(text)
                        // Example: `{events: []}` hits the first test, and one event with zero
                        // sessions hits the second. Both show "import.empty" instead of a preview.
                        if (parsed.events.isEmpty() || parsed.events.all { it.sessions.isEmpty() }) {
                            document = null
                            error = L10n.text("import.empty")
                        } else {
                            document = parsed
                            error = null
                        }
                    } catch (e: Exception) {
                        document = null
                        error = importErrorMessage(e)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = text.isNotBlank(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = palette.accentFill,
                    contentColor = palette.onAccent,
                ),
                content = ScheduleSheetsLabels.validateLabel,
            )

            // Shown whenever `error` is non-null. It can appear together with the preview only if
            // both were set, which the handlers above avoid by clearing one when setting the
            // other.
            error?.let { message ->
                Spacer(Modifier.height(12.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(palette.warningText.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                        .padding(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(
                        Icons.Filled.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = palette.warningText,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(message, color = palette.warningText, fontSize = 12.sp)
                }
            }

            // The preview exists only after a successful validation or file import. Apply inside
            // it is the only path in this sheet to store.importDocument.
            document?.let { doc ->
                Spacer(Modifier.height(16.dp))
                Column(
                    Modifier.fillMaxWidth().background(palette.surface, RoundedCornerShape(16.dp)).padding(18.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.Verified,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = Color(0xFF2E9E5B),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(L10n.text("import.preview"), color = palette.ink, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.height(8.dp))
                    // Passes the event count and the total session count. Events with 3 and 5
                    // sessions format as 2 and 8.
                    Text(
                        L10n.format("import.summary", doc.events.size, doc.events.sumOf { it.sessions.size }),
                        color = palette.ink,
                        fontSize = 14.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    doc.events.forEach { event ->
                        Column(Modifier.padding(vertical = 3.dp)) {
                            Text(event.name, color = palette.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Text("${event.city} · ${event.timeZone}", color = palette.muted, fontSize = 12.sp)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Warns that importing will replace demo data when the store currently holds
                    // the demo. Otherwise it shows the update hint.
                    Text(
                        L10n.text(if (store.isDemo) "import.replacesDemo" else "import.updateHint"),
                        color = palette.muted,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = {
                            store.importDocument(doc)
                            onClose()
                        },
                        modifier = Modifier.fillMaxWidth().height(46.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = palette.accentFill,
                            contentColor = palette.onAccent,
                        ),
                        content = ScheduleSheetsLabels.applyLabel,
                    )
                }
            }

            Spacer(Modifier.height(14.dp))
            Text(L10n.text("import.timeZonesHint"), color = palette.muted, fontSize = 12.sp)

            Spacer(Modifier.height(20.dp))
            KitDivider()
            Spacer(Modifier.height(20.dp))
            // Loading the demo skips validation entirely: it asks the store to load its demo data
            // and closes the sheet.
            KitDemoSection(
                title = L10n.text("settings.demoLabel"),
                button = L10n.text("settings.loadDemo"),
                hint = L10n.text("settings.demoHint"),
                icon = Icons.Filled.SmartDisplay,
                action = {
                    store.loadDemo()
                    onClose()
                },
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Builds a two-line message. An ImportError gives its localized key and then its path. Any other
 * exception gives the generic read-error text and then the exception's message, or its toString
 * when the message is null, so "Unreadable file" from the file reader is shown verbatim.
 */
private fun importErrorMessage(e: Exception): String = if (e is ImportError) {
    "${L10n.text(e.key)}\n${e.path}"
} else {
    "${L10n.text("import.readError")}\n${e.message ?: e.toString()}"
}

/**
 * `selection` is owned by the caller. Every change, from a tap, select-all, deselect-all or a
 * delete, is computed from the passed-in set and sent through onSelection; the sheet only redraws
 * when the caller passes a new set. Deletion is two-step: a long press records the event in
 * pendingDeletion, and the alert below performs the delete.
 */
@Composable
fun EventSelectionSheet(
    store: ScheduleStore,
    selection: Set<String>,
    onSelection: (Set<String>) -> Unit,
    onClose: () -> Unit,
) {
    val palette = kitPalette()
    // Kept as the MutableState object so it can be handed to ConfirmEventDeletion, while
    // eventToDelete below reads and writes the same state through delegation.
    val pendingDeletion = remember { mutableStateOf<FestivalEvent?>(null) }
    var eventToDelete by pendingDeletion
    var error by remember { mutableStateOf<String?>(null) }
    // Read from the store on every recomposition rather than remembered, so the list reflects the
    // store's current document after a delete.
    val events = store.document.events
    KitSheet(L10n.text("schedule.selectEvents"), onClose) {
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // Inline error surface for a delete that could not be completed.
            error?.let { message ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .background(palette.warningText.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = palette.warningText,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(message, color = palette.warningText, fontSize = 12.sp)
                }
            }
            // With no events, the hint is drawn and the return skips the select buttons and the
            // list. An error row above still shows, so a failed delete message remains visible.
            if (events.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(L10n.text("schedule.noEvents"), color = palette.ink, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        Text(L10n.text("schedule.noEventsHint"), color = palette.muted, fontSize = 13.sp)
                    }
                }
                return@Column
            }
            Row(
                Modifier.fillMaxWidth().padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    L10n.text("common.selectAll"),
                    Modifier.clickable { onSelection(events.map { it.id }.toSet()) }.padding(4.dp),
                    color = palette.accentText,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    L10n.text("common.deselectAll"),
                    Modifier.clickable { onSelection(emptySet()) }.padding(4.dp),
                    color = palette.accentText,
                    fontSize = 14.sp,
                )
            }
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Rows are keyed by event id, so a row keeps its identity when others are deleted.
                // LazyColumn requires these keys to be unique, so duplicate event ids in the
                // document would fail here.
                items(events, key = { it.id }) { event ->
                    val active = event.id in selection
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(palette.surface, RoundedCornerShape(12.dp))
                            .combinedClickable(
                                onClick = ToggleEventSelection(onSelection, selection, event),
                                // A long press asks to delete the event.
                                onLongClick = ConfirmEventDeletion(event, pendingDeletion),
                            )
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            if (active) Icons.Filled.CheckCircle else Icons.Filled.Circle,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = if (active) Color(0xFF2E9E5B) else palette.muted,
                        )
                        Spacer(Modifier.width(8.dp))
                        Column(Modifier.weight(1f)) {
                            Text(event.name, color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text(event.city, color = palette.muted, fontSize = 12.sp)
                        }
                    }
                }
                // Tip footer.
                item {
                    Text(
                        L10n.text("schedule.longPressHint"),
                        color = palette.muted,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 4.dp, bottom = 8.dp),
                    )
                }
                item(content = ScheduleSheetsLabels.listEndSpacer)
            }
        }
    }

    // Drawn outside KitSheet, so the confirmation shows over the sheet while eventToDelete is
    // non-null. Both the confirm and cancel actions reset it to null, which closes the alert.
    eventToDelete?.let { event ->
        KitAlert(
            L10n.text("schedule.deleteEventTitle"),
            L10n.format("schedule.deleteEventMessage", event.name),
            L10n.text("schedule.deleteEvent"),
            {
                // Capture before the delete: if deleting this event empties the
                // selection, fall back to all remaining events.
                val wasActive = event.id in selection
                // On success the selection drops the id. For example, {a, b} minus a gives {b}.
                // {a} minus a is empty and a was active, so every event left in the store is
                // selected. {} stays {} because a was not active.
                if (store.deleteEvent(event.id)) {
                    val remaining = selection - event.id
                    val next = if (wasActive && remaining.isEmpty()) {
                        // Read after deleteEvent returned, so these ids come from the store's
                        // document as it stands after the delete.
                        store.document.events.map { it.id }.toSet()
                    } else remaining
                    onSelection(next)
                    error = null
                } else {
                    // On failure the selection is left untouched, and the store's storageError is
                    // shown in the inline error row above.
                    error = store.storageError
                }
                eventToDelete = null
            },
            { eventToDelete = null },
            true,
        )
    }
}

/**
 * Shows one session's artist, kind, times, venue, area, event and notes. All times are formatted
 * in `zone`, with a second line in the event's home zone when the two differ. The favorite button
 * goes straight to store.toggleFavorite.
 */
@Composable
fun SessionDetailSheet(entry: SessionEntry, store: ScheduleStore, zone: ZoneId, onClose: () -> Unit) {
    val palette = kitPalette()
    // Read once per composition. The button label below shows the new state only when this sheet
    // recomposes after the toggle.
    val favorite = store.isFavorite(entry.id)
    KitSheet(L10n.text("schedule.sessionDetails"), onClose) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                // A thin colour bar using the venue's colour string, converted by hexColor.
                Box(Modifier.width(5.dp).height(56.dp).background(hexColor(entry.venue.color), RoundedCornerShape(5.dp)))
                Spacer(Modifier.width(13.dp))
                Column {
                    Text(L10n.text("schedule.artist"), color = palette.muted, fontSize = 12.sp)
                    Text(entry.artist, color = palette.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only the live kind gets the waveform icon and the live label. Every
                        // other kind shows the goods icon and label.
                        val live = entry.session.kind == SessionKind.live
                        Icon(
                            if (live) Icons.Filled.GraphicEq else Icons.Filled.ShoppingBag,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = palette.muted,
                        )
                        Spacer(Modifier.width(5.dp))
                        Text(L10n.text(if (live) "schedule.live" else "schedule.goods"), color = palette.muted, fontSize = 14.sp)
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            // Date and time are shown in the selected zone.
            Text(KitDate.string(entry.session.startsAt, "yyyy.MM.dd EEE", zone), color = palette.ink, fontSize = 14.sp)
            Spacer(Modifier.height(4.dp))
            Text(
                "${KitDate.time(entry.session.startsAt, zone)} — ${KitDate.time(entry.session.endsAt, zone)}",
                color = palette.ink,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )

            Spacer(Modifier.height(14.dp))
            DetailRow(L10n.text("schedule.timeZone"), zone.id)
            DetailRow(L10n.text("schedule.venue"), entry.venue.name)
            // Area has no label of its own; it is drawn as muted text right under the venue row,
            // only when present.
            entry.session.area?.let { area -> Text(area, color = palette.muted, fontSize = 14.sp) }
            DetailRow(L10n.text("schedule.event"), entry.event.name)
            // Skipped when the selected zone already equals the event's zone, so the same times
            // are not printed twice.
            if (zone != entry.event.timeZoneValue) {
                Spacer(Modifier.height(6.dp))
                // The same performance time, re-derived in the event's own home zone.
                Text(
                    "${entry.event.timeZone} · ${KitDate.time(entry.session.startsAt, entry.event.timeZoneValue)} — ${KitDate.time(entry.session.endsAt, entry.event.timeZoneValue)}",
                    color = palette.muted,
                    fontSize = 12.sp,
                )
            }
            // Null and empty notes are both skipped, so the Notes heading never appears without
            // text.
            entry.session.notes?.takeIf { it.isNotEmpty() }?.let { notes ->
                Spacer(Modifier.height(16.dp))
                Text(L10n.text("schedule.notes"), color = palette.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(notes, color = palette.ink)
            }

            Spacer(Modifier.height(20.dp))
            Button(
                onClick = { store.toggleFavorite(entry.id) },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = palette.surfaceMuted,
                    contentColor = palette.accentText,
                ),
            ) {
                Text(
                    L10n.text(if (favorite) "schedule.unfavorite" else "schedule.favorite"),
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Lays out one label/value pair. The weighted spacer pushes the value to the right edge, and the
 * value is cut to one line with an ellipsis, so a long venue or event name cannot wrap the row.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    val palette = kitPalette()
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = palette.muted, fontSize = 14.sp)
        Spacer(Modifier.weight(1f))
        Text(value, color = palette.ink, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
