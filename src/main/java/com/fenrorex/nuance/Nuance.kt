/*
 * Shared service settings read by the recognition and synthesis classes: credentials, endpoints
 * and a device id.
 */
package com.fenrorex.nuance

import android.net.Uri
import android.os.Build

object Nuance {
    const val RESPOND_OK = 200

    val appid: String
        get() = "YOUR_NUANCE_APP_ID"

    val appkey: String
        get() = "YOUR_NUANCE_APP_KEY"

    fun getASRUri(): Uri = Uri.parse("nmsps://$appid@lup.nmdp.nuancemobility.net:443")

    /**
     * The nuance.tts.url system property, when set, overrides the default.
     */
    fun getTTSUrl(): String = System.getProperty("nuance.tts.url") ?: "https://tts.nuancemobility.net:443/NMDPTTSCmdServlet/tts"

    val id: String
        get() = Build.SERIAL
}
