/*
 * Stand-in for Nuance's SpeechKit SDK, which no registry serves: only the members NuanceRecognition
 * calls. Each transaction is handed to the platform's android.speech.SpeechRecognizer, which
 * recognizes on a device and is played by ShadowSpeechRecognizer under Robolectric.
 */
package com.nuance.speechkit

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.json.JSONObject

class Language(val code: String?)

class Recognition(val text: String)

class Audio

class Interpretation

class TransactionException(val code: Int) : Exception("recognizer error $code")

enum class DetectionType { Long }

enum class RecognitionType { DICTATION }

enum class ResultDeliveryType { FINAL }

class Session private constructor(private val context: Context) {
    object Factory {
        /**
         * This stub ignores uri and appKey and keeps only the application context, unlike the
         * SDK's session factory, which uses them to reach the speech service.
         */
        fun session(context: Context, uri: Uri, appKey: String) = Session(context.applicationContext)
    }

    fun recognize(options: Transaction.Options, listener: Transaction.Listener) =
        Transaction(SpeechRecognizer.createSpeechRecognizer(context), options, listener)
}

class Transaction internal constructor(
    private val recognizer: SpeechRecognizer,
    options: Options,
    private val listener: Listener
) {
    @Volatile
    var audioLevel = 0f
        private set
    private var finished = false

    init {
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) = listener.onStartedRecording(this@Transaction)
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {
                audioLevel = rmsdB
            }
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() = listener.onFinishedRecording(this@Transaction)
            override fun onError(error: Int) {
                finish()
                listener.onError(this@Transaction, null, TransactionException(error))
            }
            override fun onResults(results: Bundle?) {
                finish()
                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: ""
                listener.onRecognition(this@Transaction, Recognition(text))
                listener.onSuccess(this@Transaction, text)
            }
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, options.language?.code)
        if (options.recognitionType == RecognitionType.DICTATION) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        }
        recognizer.startListening(intent)
    }

    private fun finish() {
        finished = true
        recognizer.destroy()
    }

    fun stopRecording() {
        if (!finished) {
            recognizer.stopListening()
        }
    }

    class Options {
        var language: Language? = null
        internal var recognitionType: RecognitionType? = null

        fun setRecognitionType(type: RecognitionType) {
            recognitionType = type
        }

        // The platform recognizer by itself ends on a pause and gives the final results together.
        fun setDetection(type: DetectionType) {}

        fun setResultDeliveryType(type: ResultDeliveryType) {}
    }

    open class Listener {
        open fun onStartedRecording(transaction: Transaction?) {}
        open fun onFinishedRecording(transaction: Transaction?) {}
        open fun onAudio(transaction: Transaction?, audio: Audio?) {}
        open fun onRecognition(transaction: Transaction?, recognition: Recognition?) {}
        open fun onInterpretation(transaction: Transaction?, interpretation: Interpretation?) {}
        open fun onServiceResponse(transaction: Transaction?, json: JSONObject?) {}
        open fun onSuccess(transaction: Transaction?, text: String?) {}
        open fun onError(transaction: Transaction?, text: String?, exception: TransactionException?) {}
    }
}
