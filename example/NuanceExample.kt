/*
 * Runs both engines end to end under Robolectric. A local TTS server answers synthesis requests,
 * two texts are spoken in turn, and the bytes reaching the shadow AudioTrack are counted. The
 * shadow platform recognizer is then fed two utterances in dictation mode. The latch waits for one
 * final callback per text, so recognition begins only after both texts end, or after ten seconds.
 * Every callback only prints, so the run shows the order of events but checks nothing.
 */
package com.fenrorex.nuance

import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import com.fenrorex.nuance.stub.TtsServer
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.SynthesisData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NuanceExample {
    private val language = Language(Language.Recognition("en-US"), Language.Synthesis("en-US", "Tom"))

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val server = TtsServer()
        // Set before any request is made, so every synthesis request goes to the local server.
        System.setProperty("nuance.tts.url", server.url)
        var played = 0
        // Adds up the PCM bytes written to any shadow AudioTrack; the total is printed each time a
        // text finishes.
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> played += bytes.size }
        // One count per text. onFinished and onError each count down once, so either outcome
        // releases the wait.
        val spoken = CountDownLatch(2)
        val synthesis = NuanceSynthesis(app).callback(object : ISynthesisCallback {
            override fun onStarted(sessionId: Int) = println("synthesis started $sessionId")
            override fun onPCMAudio(bytes: ByteArray) = println("synthesis PCM of ${bytes.size} bytes")
            override fun onFinished() = println("synthesis finished, $played bytes played").also { spoken.countDown() }
            override fun onError(sessionId: Int, code: Int) = println("synthesis error $code").also { spoken.countDown() }
        })
        synthesis.startSynthesis(SynthesisData(language, "Hello from the app.", 1))
        // Queued behind the first text rather than interrupting it, the order the putSynthesis
        // test expects.
        synthesis.putSynthesis(SynthesisData(language, "Goodbye.", 2))
        // The result of await is ignored, so after ten seconds the run goes on even if a text
        // never ended.
        spoken.await(10, TimeUnit.SECONDS)

        val recognition = NuanceRecognition(app).callback(object : IRecognitionCallback {
            override fun onBeginSpeech() = println("recognition: speech begins")
            override fun onEndSpeech() = println("recognition: speech ends")
            override fun onVolume(volume: Int) = println("recognition volume $volume")
            override fun onResult(result: RecognitionResult) = println("recognition $result")
            override fun onError(code: Int) = println("recognition error $code")
            override fun onFinished() = println("recognition finished")
        })
        // Mode 1 is dictation, so results keep coming until recognition is stopped.
        recognition.startRecognition(1, language)
        for (heard in listOf("what time is it", "thank you")) {
            // The platform recognizer, played by Robolectric, hears one utterance.
            shadowOf(Looper.getMainLooper()).idle()
            // Each utterance must use the newest recognizer, since a result in dictation starts a
            // fresh transaction, as the dictation test asserts.
            val device = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            device.triggerOnReadyForSpeech(Bundle())
            device.triggerOnEndOfSpeech()
            // Stopping before the second result makes "thank you" the last utterance; the tests
            // expect an empty result marked last, then onFinished.
            if (heard == "thank you") recognition.stopRecognition()
            device.triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(heard))
            })
        }
        recognition.destroy()
        synthesis.destroy()
        server.close()
    }
}
