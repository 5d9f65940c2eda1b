/*
 * Stores the companion diary as Compose state backed by diary.json in the kit's private directory.
 * Loading and writing follow one rule: a file is parsed only if its length is within
 * DiaryImporter.maximumDocumentBytes. The in-memory document changes only after the new version
 * has been written. Upserts, deletions and imports all build a candidate and hand it to commit.
 * commit reports write errors through storageError and returns false instead of throwing. A file
 * that failed to load is copied to a recovery file the first time persist runs.
 */
package com.gallanex.kit.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.gallanex.kit.core.DiaryDocument
import com.gallanex.kit.core.DiaryEntry
import com.gallanex.kit.core.DiaryError
import com.gallanex.kit.core.DiaryImporter
import com.gallanex.kit.core.KitIssue
import com.gallanex.kit.core.deletingEntries
import com.gallanex.kit.i18n.L10n
import java.io.File

/** Local companion-diary persistence with validated import and atomic writes. */
class DiaryStore(private val context: Context) {
    var document by mutableStateOf(DiaryDocument())
        private set
    var storageError: String? by mutableStateOf(null)

    private val file = File(KitFiles.directory(context), "diary.json")
    /**
     * True only between a failed load and the next persist, which backs up the broken file before
     * overwriting it.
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
                // The size check runs before readBytes, so an oversized file is never read into
                // memory.
                if (file.length() > DiaryImporter.maximumDocumentBytes) {
                    throw DiaryError(
                        key = "diary.error.documentSize",
                        detail = "The diary must not exceed 20 MB.",
                        path = "$",
                    )
                }
                document = DiaryImporter.parse(file.readBytes())
            } catch (error: Exception) {
                unreadableFile = true
                // The read error is prefixed with the localized read-error text, while document
                // stays the empty default created above.
                storageError = "${L10n.text("settings.readError")}\n${message(error)}"
            }
        }
    }

    fun upsertEntry(entry: DiaryEntry): Boolean {
        val index = document.entries.indexOfFirst { it.id == entry.id }
        // With a matching id the entry is replaced at the same index; otherwise it is added at the
        // end, so entry order reflects first insertion.
        val next = if (index >= 0) {
            document.copy(entries = document.entries.toMutableList().also { it[index] = entry })
        } else {
            document.copy(entries = document.entries + entry)
        }
        return commit(next)
    }

    /**
     * Removes every entry with this id and commits even when nothing matched, which rewrites the
     * file with unchanged content.
     */
    fun deleteEntry(id: String): Boolean =
        commit(document.copy(entries = document.entries.filterNot { it.id == id }))

    fun deleteEntries(ids: Set<String>): Boolean {
        // An empty id set returns true at once and skips the write.
        if (ids.isEmpty()) return true
        return commit(document.deletingEntries(ids))
    }

    fun importDocument(incoming: DiaryDocument): Boolean {
        return try {
            // Exceptions from merging are caught here; failures inside commit are already turned
            // into storageError by commit.
            commit(document.merging(incoming))
        } catch (error: Exception) {
            storageError = message(error)
            false
        }
    }

    fun exportJSON(): String = DiaryImporter.encode(document)

    private fun commit(candidate: DiaryDocument): Boolean {
        return try {
            // persist runs before the state is assigned, so a failed write keeps the previous
            // diary visible and returns false.
            persist(candidate)
            document = candidate
            storageError = null
            true
        } catch (error: Exception) {
            storageError = message(error)
            false
        }
    }

    private fun persist(candidate: DiaryDocument) {
        val data = DiaryImporter.encode(candidate).toByteArray(Charsets.UTF_8)
        // The backup runs once and only when the file is still there, just before writeAtomic
        // would replace it.
        if (unreadableFile && file.exists()) {
            KitFiles.backUpUnreadable(file)
            unreadableFile = false
        }
        KitFiles.writeAtomic(file, data)
    }

    /**
     * A KitIssue shows its localized key followed by its path; any other exception falls back to
     * its message or its string form.
     */
    private fun message(error: Exception): String = when (error) {
        is KitIssue -> "${L10n.text(error.key)}\n${error.path}"
        else -> error.message ?: error.toString()
    }
}
