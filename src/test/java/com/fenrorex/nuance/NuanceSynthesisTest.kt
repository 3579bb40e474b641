/*
 * Checks the synthesis engine against the local TTS server, whose PCM for a text is known, and
 * against the shadow AudioTrack, whose written bytes are collected. Callbacks go to a blocking
 * queue, so each test waits for a fixed number of events, up to ten seconds each; a missing event
 * arrives as null. Order is checked among the string events, and PCM arrays are compared with what
 * was played or saved.
 */
package com.fenrorex.nuance

import com.fenrorex.nuance.stub.TtsServer
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NuanceSynthesisTest {
    /**
     * Set before the engine exists and before any request, so every test talks to its own server
     * on a free port.
     */
    private val server = TtsServer().also { System.setProperty("nuance.tts.url", it.url) }
    private val english = Language(Language.Recognition("en-US"), Language.Synthesis("en-US", "Tom"))
    private val events = LinkedBlockingQueue<Any>()
    private val played = ByteArrayOutputStream()
    private val synthesis = NuanceSynthesis(RuntimeEnvironment.getApplication())

    init {
        // The listener may run on the player thread, so writes and reads of the buffer share its
        // lock.
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> synchronized(played) { played.write(bytes) } }
        synthesis.callback(object : ISynthesisCallback {
            override fun onStarted(sessionId: Int) { events += "started $sessionId" }
            override fun onPCMAudio(bytes: ByteArray) { events += bytes }
            override fun onFinished() { events += "finished" }
            override fun onError(sessionId: Int, code: Int) { events += "error $sessionId $code" }
        })
    }

    @After
    fun destroy() {
        synthesis.destroy()
        server.close()
    }

    private fun take(count: Int) = List(count) { events.poll(10, TimeUnit.SECONDS) }

    private fun playedBytes() = synchronized(played) { played.toByteArray() }

    @Test
    fun startSynthesisPlaysTheServiceAudio() {
        synthesis.startSynthesis(SynthesisData(english, "Hello there", 1))
        val got = take(3)
        assertEquals(listOf("started 1", "finished"), got.filterIsInstance<String>())
        val pcm = got.filterIsInstance<ByteArray>().single()
        // The server gives 1600 two-byte samples per character; "Hello there" has 11, so 11 × 1600
        // × 2 = 35,200 bytes.
        assertEquals(11 * 1600 * 2, pcm.size)
        assertArrayEquals(pcm, playedBytes())
    }

    @Test
    fun putSynthesisPlaysQueuedRequestsInOrder() {
        synthesis.putSynthesis(SynthesisData(english, "one", 1))
        synthesis.putSynthesis(SynthesisData(english, "two words", 2))
        val got = take(6)
        assertEquals(listOf("started 1", "finished", "started 2", "finished"), got.filterIsInstance<String>())
        val (first, second) = got.filterIsInstance<ByteArray>()
        // Played bytes equal both answers joined in request order, so the second did not start
        // before the first ended.
        assertArrayEquals(first + second, playedBytes())
    }

    @Test
    fun stopSynthesisDropsTheAnswerToARequestInFlight() {
        ServerSocket(0).use { service ->
            System.setProperty("nuance.tts.url", "http://127.0.0.1:${service.localPort}/")
            synthesis.startSynthesis(SynthesisData(english, "Late", 5))
            service.accept().use {
                synthesis.stopSynthesis()
                it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\nLate".toByteArray())
                // Nothing may follow the stop, not even onStarted or an error, within two seconds.
                assertNull(events.poll(2, TimeUnit.SECONDS))
            }
        }
    }

    @Test
    fun audioWithoutPlaybackIsHandedOnAndSaved() {
        synthesis.autoPlay(false).ttsAudioCallback(object : ITTSAudioCallback {
            override fun onTTSAudio(sessionId: Int, type: Int, path: String) { events += "saved $sessionId $type $path" }
        })
        synthesis.startSynthesis(SynthesisData(english, "Saved", 3))
        // With autoPlay off, the audio goes to onTTSAudio with type 2 and the shared path, then to
        // onPCMAudio, then onFinished, and nothing is written to the track.
        val (saved, pcm, finished) = take(3)
        assertEquals("saved 3 2 ${Constant.PATH_SYNTHESIS_AUDIO}", saved)
        assertArrayEquals(pcm as ByteArray, File(Constant.PATH_SYNTHESIS_AUDIO).readBytes())
        assertEquals("finished", finished)
        assertEquals(0, playedBytes().size)
    }

    @Test
    fun serviceRefusalOrNoAnswerReachesOnError() {
        synthesis.startSynthesis(SynthesisData(english, "", 4))
        // The server refuses a blank text with 400, and that status reaches onError with the
        // session id.
        assertEquals(listOf("error 4 400"), take(1))
        server.close()
        synthesis.startSynthesis(SynthesisData(english, "Hello", 6))
        // With the server closed no answer comes, and the expected error code is 5003.
        assertEquals(listOf("error 6 5003"), take(1))
    }
}
