/*
 * Writes bytes to a path, creating parent folders, and turns any IOException into false instead of
 * throwing.
 */
package com.fenrorex.universal.utils

import java.io.File
import java.io.IOException

object FileUtils {
    fun bytesToFile(path: String, bytes: ByteArray): Boolean {
        return try {
            val file = File(path)
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            true
        } catch (e: IOException) {
            false
        }
    }
}
