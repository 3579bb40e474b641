/*
 * Gives the synthesis audio file path under external storage, recomputed on each read.
 */
package com.fenrorex.universal.common

import android.os.Environment
import java.io.File

object Constant {
    val PATH_SYNTHESIS_AUDIO: String
        get() = File(Environment.getExternalStorageDirectory(), "fenrorex/synthesis.pcm").path
}
