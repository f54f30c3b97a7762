/*
 * Gives each app installation a stable identifier. A random UUID is written once to a file in the
 * app's files directory and read back, then cached in memory for the rest of the process.
 */
package com.pelveno.util1

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

object InstallationId {
    private var id: String? = null
    private fun readFile(file: File): String {
        val f = RandomAccessFile(file, "r")
        val bytes = ByteArray(f.length().toInt())
        f.readFully(bytes)
        f.close()
        return String(bytes)
    }

    @Throws(IOException::class)
    private fun writeNewId(installation: File) {
        val out = FileOutputStream(installation)
        val id = UUID.randomUUID().toString()
        out.write(id.toByteArray())
        out.close()
    }

    fun getId(context: Context): String {
        // Only the first call touches the disk; later calls return the cached value. Any I/O
        // failure is rethrown as a RuntimeException.
        if (id == null) {
            val installation = File(
                context.filesDir,
                StringConstants.getString(StringConstants.StringKey.INSTALLATION)
            )

            try {
                // The file is created only when absent, so the id survives restarts until app data
                // is cleared.
                if (!installation.exists()) writeNewId(installation)
                id = readFile(installation)
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }
        return id!!
    }
}
