/*
 * Stand-in for Nuance's cloud TTS service, which can't be had here: an HTTP server on 127.0.0.1
 * answering with 16-bit mono PCM at 16000 Hz computed from the text, a tone a character.
 */
package com.fenrorex.nuance.stub

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/**
 * Serves one loopback path on a free port until close; a request lacking body text or any of four
 * query parameters gets 400, otherwise little-endian PCM with a tenth-second sine per character.
 */
class TtsServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}$PATH"

    init {
        server.createContext(PATH) { exchange ->
            val params = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
                val (key, value) = it.split('=', limit = 2) + ""
                key to URLDecoder.decode(value, "UTF-8")
            }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val missing = listOf("appId", "appKey", "voice", "ttsLang").filter { params[it].isNullOrEmpty() }
            val (code, body) = when {
                text.isBlank() -> 400 to "no text".toByteArray()
                missing.isNotEmpty() -> 400 to "missing $missing".toByteArray()
                else -> 200 to pcm(text)
            }
            exchange.sendResponseHeaders(code, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private companion object {
        const val PATH = "/NMDPTTSCmdServlet/tts"
        const val RATE = 16000
        const val SAMPLES = RATE / 10

        fun pcm(text: String): ByteArray {
            val out = ByteBuffer.allocate(text.length * SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (c in text) {
                val hertz = 200 + c.code % 50 * 20
                for (i in 0 until SAMPLES) {
                    val sample = if (c == ' ') 0.0 else 8000 * sin(2 * PI * hertz * i / RATE)
                    out.putShort(sample.toInt().toShort())
                }
            }
            return out.array()
        }
    }
}
