/*
 * Holds one agenda document as Compose state and mirrors it to agenda.json in the kit's private
 * directory. On creation, the init block writes an empty document if no file exists. Otherwise it
 * reads and parses the existing file, rejecting any file larger than
 * AgendaImporter.maximumDocumentBytes. Every edit builds a candidate document and passes it to
 * commit, which writes it first and only then publishes it. A failed write therefore leaves the
 * visible plan unchanged and only sets storageError. If loading failed, the first successful write
 * copies the unreadable file aside before replacing it.
 */
package com.gallanex.kit.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.gallanex.kit.core.AgendaDocument
import com.gallanex.kit.core.AgendaEntry
import com.gallanex.kit.core.AgendaError
import com.gallanex.kit.core.AgendaImporter
import com.gallanex.kit.core.KitIssue
import com.gallanex.kit.core.deletingEntries
import com.gallanex.kit.i18n.L10n
import java.io.File

/**
 * Local Agenda plan store. Keeps editable plans inside the app's private files
 * and restores only plans that still pass the shared import validator.
 */
class AgendaStore(private val context: Context) {
    /**
     * Only init and commit assign this, so observers see either the empty default or a plan that
     * was parsed or written without error.
     */
    var document by mutableStateOf(AgendaDocument())
        private set
    var storageError: String? by mutableStateOf(null)

    private val file = File(KitFiles.directory(context), "agenda.json")
    /**
     * Set when an existing file failed to load; persist reads it to make a one-time backup before
     * the first overwrite.
     */
    private var unreadableFile = false

    init {
        if (!file.exists()) {
            try {
                persist(document)
            } catch (error: Exception) {
                storageError = message(error)
            }
        } else {
            try {
                // The length is checked before readBytes, so an oversized file is never loaded
                // into memory.
                if (file.length() > AgendaImporter.maximumDocumentBytes) {
                    throw AgendaError(
                        key = "agenda.error.size",
                        detail = "Plans must not exceed 10 MB.",
                        path = "$",
                    )
                }
                document = AgendaImporter.parse(file.readBytes())
            } catch (error: Exception) {
                unreadableFile = true
                // The file is left untouched here and document keeps its empty default, so the
                // store stays usable and the broken file is preserved until the next write.
                storageError = "${L10n.text("settings.readError")}\n${message(error)}"
            }
        }
    }

    fun upsert(entry: AgendaEntry): Boolean {
        val updated = document.entries.toMutableList()
        val existing = updated.indexOfFirst { it.id == entry.id }
        // An entry whose id already exists keeps its position in the list; a new id is appended at
        // the end.
        if (existing >= 0) updated[existing] = entry else updated += entry
        return commit(document.copy(entries = updated))
    }

    fun deleteEntry(id: String): Boolean = deleteEntries(setOf(id))

    fun deleteEntries(ids: Set<String>): Boolean {
        // An empty selection reports success without rewriting the file.
        if (ids.isEmpty()) return true
        return commit(document.deletingEntries(ids))
    }

    fun importDocument(incoming: AgendaDocument): Boolean {
        // The try catches exceptions thrown by merging itself; commit already catches and reports
        // its own write failures.
        return try {
            commit(document.merging(incoming))
        } catch (error: Exception) {
            storageError = message(error)
            false
        }
    }

    fun exportJSON(): String = AgendaImporter.encode(document)

    private fun commit(candidate: AgendaDocument): Boolean {
        return try {
            // Writing comes before the assignments, so an exception skips them and the in-memory
            // plan still matches the last good file.
            persist(candidate)
            document = candidate
            storageError = null
            true
        } catch (error: Exception) {
            storageError = message(error)
            false
        }
    }

    private fun persist(candidate: AgendaDocument) {
        // Encoding happens before the backup step, so an encoding failure leaves both the
        // unreadable file and the flag as they were.
        val data = AgendaImporter.encode(candidate).toByteArray(Charsets.UTF_8)
        if (unreadableFile && file.exists()) {
            KitFiles.backUpUnreadable(file)
            // Cleared right after the copy so later writes do not create more recovery files.
            unreadableFile = false
        }
        KitFiles.writeAtomic(file, data)
    }

    /** A rejected document names its rule and where it failed; other failures keep their message. */
    internal fun message(error: Exception): String = when (error) {
        is KitIssue -> "${L10n.text(error.key)}\n${error.path}"
        else -> error.message ?: error.toString()
    }
}
