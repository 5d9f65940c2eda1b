/*
 * Gives the data stores a shared private directory under filesDir and two file helpers.
 * writeAtomic writes through a temporary sibling and renames it into place, falling back to a
 * direct write. backUpUnreadable copies a file under a unique recovery name.
 */
package com.gallanex.kit.data

import android.content.Context
import java.io.File
import java.util.UUID

/** Private-file helpers shared by data stores. */
object KitFiles {
    fun directory(context: Context): File =
        File(context.filesDir, "GallanexKit").apply { if (!exists()) mkdirs() }

    fun writeAtomic(file: File, data: ByteArray) {
        file.parentFile?.mkdirs()
        // The temp file sits in the same directory as the target, and its name is derived from the
        // target's name.
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeBytes(data)
        if (!temp.renameTo(file)) {
            // If the rename fails, the data is written straight to the target and the leftover
            // temp file is removed.
            file.writeBytes(data)
            temp.delete()
        }
    }

    fun backUpUnreadable(file: File) {
        if (!file.exists()) return
        // A random UUID keeps each recovery name distinct, so several backups of the same file can
        // coexist.
        val recovery = File(file.parentFile, "${file.nameWithoutExtension}.recovery-${UUID.randomUUID()}.json")
        file.copyTo(recovery, overwrite = false)
    }
}
