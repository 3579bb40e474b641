/*
 * Drives the recognition engine against Robolectric's shadow SpeechRecognizer by triggering its
 * callbacks by hand. Every engine callback goes into one list in arrival order, except volumes,
 * which go to a blocking queue that the test polls with a timeout. Each test starts recognition
 * and idles the main looper so the platform recognizer exists. It then feeds readiness, speech
 * end, results or errors and compares the recorded events.
 */
package com.fenrorex.nuance

import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NuanceRecognitionTest {
    private val english = Language(Language.Recognition("en-US"), Language.Synthesis("en-US", "Tom"))
    private val french = Language(Language.Recognition("fr-FR"), Language.Synthesis("fr-FR", "Audrey"))
    private val events = mutableListOf<Any>()
    private val volumes = LinkedBlockingQueue<Int>()
    private val recognition = NuanceRecognition(RuntimeEnvironment.getApplication())

    init {
        recognition.callback(object : IRecognitionCallback {
            override fun onBeginSpeech() { events += "begin" }
            override fun onEndSpeech() { events += "end" }
            override fun onVolume(volume: Int) { volumes += volume }
            override fun onResult(result: RecognitionResult) { events += result }
            override fun onError(code: Int) { events += "error $code" }
            override fun onFinished() { events += "finished" }
        })
    }

    @After
    fun destroy() = recognition.destroy()

    /** The platform recognizer of the transaction that was started last. */
    private fun recognizer(): ShadowSpeechRecognizer {
        // Idling runs posted main-thread work first, so the latest recognizer belongs to the
        // newest transaction.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    private fun hear(text: String) = recognizer().triggerOnResults(Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    })

    @Test
    fun continuousDictationReportsEachUtteranceUntilStopped() {
        recognition.startRecognition(1, english)
        val first = recognizer()
        first.triggerOnReadyForSpeech(Bundle())
        first.triggerOnRmsChanged(37f)
        // An RMS of 37 must appear as volume 18 among the first 20 readings, each awaited for up
        // to five seconds.
        assertTrue(generateSequence { volumes.poll(5, TimeUnit.SECONDS) }.take(20).any { it == 18 })
        first.triggerOnEndOfSpeech()
        hear("hello")
        // A result in dictation starts a new transaction and with it a new platform recognizer.
        assertTrue(recognizer() !== first)
        // A stop while listening still lets the pending result through: "world" is reported, then
        // an empty last result and onFinished.
        recognition.stopRecognition()
        hear("world")
        assertEquals(
            listOf(
                "begin", "end",
                RecognitionResult(english, "hello", 0, true, false),
                RecognitionResult(english, "world", 0, true, false),
                RecognitionResult(english, "", 0, true, true),
                "finished"
            ), events
        )
    }

    @Test
    fun callerDrivenRecognitionStartsAndStopsWithShortAudioStates() {
        recognition.startRecognition(2, english)
        recognition.writeShortAudio(2, 7, ByteArray(4))
        shadowOf(Looper.getMainLooper()).idle()
        // State 2 must not start the platform recognizer, so none exists yet.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // State 1 starts a transaction, and its results carry session 42, not the 7 given above.
        recognition.writeShortAudio(1, 42, null)
        recognizer()
        // State 3 stops it. The next result is followed by an empty last result, as in dictation
        // but with continuous false.
        recognition.writeShortAudio(3, 42, null)
        hear("hello")
        assertEquals(
            listOf(
                RecognitionResult(english, "hello", 42, false, false),
                RecognitionResult(english, "", 42, false, true),
                "finished"
            ), events
        )
    }

    @Test
    fun switchedLanguageIsHeardAndReportedByTheNextTransaction() {
        recognition.startRecognition(1, english)
        // The transaction already running stays English; the French intent and language show only
        // on the transaction started after "bonjour".
        recognition.languageSwitcher(french)
        hear("bonjour")
        assertEquals("fr-FR", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        hear("salut")
        assertEquals(RecognitionResult(french, "salut", 0, true, false), events.last())
    }

    @Test
    fun recognizerErrorReachesOnErrorWithItsCode() {
        recognition.startRecognition(1, english)
        // Only the error is expected: no begin, end, result or finished event comes with it.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals(listOf("error ${SpeechRecognizer.ERROR_NO_MATCH}"), events)
    }
}
