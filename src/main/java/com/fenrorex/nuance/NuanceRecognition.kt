/*
 * Runs cloud dictation through a speech-kit session opened once at construction, and reports
 * results, speech start and end, volume and errors to an IRecognitionCallback. A transaction
 * starts from startRecognition in mode 1 or from writeShortAudio with state 1, and it uses
 * whichever language was set last. While recognizing stays true, each successful transaction opens
 * the next one at once, so dictation goes on across pauses until stopRecognition clears the flag.
 * Between onStartedRecording and onFinishedRecording, a timer polls the current transaction's
 * audio level every half second.
 */
package com.fenrorex.nuance

import android.content.Context
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.nuance.speechkit.Audio
import com.nuance.speechkit.DetectionType
import com.nuance.speechkit.Interpretation
import com.nuance.speechkit.Recognition
import com.nuance.speechkit.RecognitionType
import com.nuance.speechkit.ResultDeliveryType
import com.nuance.speechkit.Session
import com.nuance.speechkit.Transaction
import com.nuance.speechkit.TransactionException
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask

class NuanceRecognition(context: Context) : IRecognition {
    /**
     * Opened once from the app key and the URI derived from appid; every transaction is started on
     * it.
     */
    private var session: Session? =
        Session.Factory.session(context, Nuance.getASRUri(), Nuance.appkey)
    private var transaction: Transaction? = null
    private var currentLanguage: Language? = null
    private var callback: IRecognitionCallback? = null

    /**
     * Session number passed with state 1 to writeShortAudio and copied into every result; it stays
     * 0 when recognition starts through startRecognition.
     */
    private var sessionId: Int = 0
    private var audioSource: Int = 0

    private var recognizing: Boolean = false
    /**
     * Stays -1 until startRecognition is called; each result carries whether it equals 1.
     */
    private var recognitionMode: Int = -1

    override fun audioSourceBy(source: Int): IRecognition {
        audioSource = source
        return this
    }

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.callback = callback
        return this
    }

    override fun destroy() {
        stopVolumeTimer()
        stopRecognition()
    }

    override fun languageSwitcher(language: Language): IRecognition {
        currentLanguage = language
        return this
    }

    /**
     * State 1 records the session and starts a transaction, state 3 stops recording, and other
     * states are ignored. This method does not set recognizing, so unless startRecognition already
     * did, the first success delivers the final result.
     */
    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        when (state) {
            1 -> {
                sessionId = session
                startTransaction()
            }
            3 -> {
                // state audio stop sending
                stopRecognition()
            }
        }
    }

    override fun writeStreamAudio(audio: ByteArray) {
    }

    override fun writeFileAudio(session: Int, audioFile: String) {

    }

    override fun getRecognitionMode() = recognitionMode

    override fun isRecognition() = recognizing

    override fun startRecognition(mode: Int, language: Language) {
        recognitionMode = mode
        recognizing = true
        currentLanguage = language

        // Only mode 1 starts a transaction here; other modes wait for writeShortAudio.
        when (recognitionMode) {
            1 -> {
                startTransaction()
            }
        }
    }

    override fun stopRecognition() {
        // Cleared before stopRecording so that the onSuccess that follows takes the finishing
        // branch instead of starting a new transaction.
        recognizing = false
        transaction?.stopRecording()
    }

    private fun startTransaction() {
        val options = Transaction.Options()
        /** Set the type of recognition to use. */
        options.setRecognitionType(RecognitionType.DICTATION)
        /** End dictation automatically on a long pause. */
        options.setDetection(DetectionType.Long)
        /** The recognition language. */
        options.language = com.nuance.speechkit.Language(currentLanguage?.recognition?.language)
        /** Final results are returned together after all audio has been recognized. */
        options.setResultDeliveryType(ResultDeliveryType.FINAL)
        // Start the transaction by formulating the request and connecting to the server.
        transaction = session?.recognize(options, recogListener)
    }


    private val recogListener = object : Transaction.Listener() {

        override fun onSuccess(transaction: Transaction?, text: String?) {
            super.onSuccess(transaction, text)
            Logger.i("**** recognition success ****")
            // Still recognizing, so a new transaction starts at once and dictation continues after
            // the long-pause cutoff.
            if (recognizing) {
                startTransaction()
            } else {
                // Final report: empty text with the last flag true, whereas onRecognition sends
                // the text with it false. currentLanguage must be set by this point.
                callback?.onResult(
                    RecognitionResult(
                        currentLanguage!!,
                        "",
                        sessionId,
                        recognitionMode == 1,
                        true
                    )
                )
                callback?.onFinished()
            }
        }

        override fun onServiceResponse(transaction: Transaction?, json: JSONObject?) {
            super.onServiceResponse(transaction, json)
            Logger.i("onServiceResponse $json")
        }

        override fun onAudio(transaction: Transaction?, audio: Audio?) {
            super.onAudio(transaction, audio)
        }

        override fun onInterpretation(transaction: Transaction?, interpretation: Interpretation?) {
            super.onInterpretation(transaction, interpretation)
            Logger.i("onInterpretation $interpretation")
        }

        override fun onStartedRecording(transaction: Transaction?) {
            super.onStartedRecording(transaction)
            startVolumeTimer()
            callback?.onBeginSpeech()
        }

        override fun onRecognition(transaction: Transaction?, recognition: Recognition?) {
            super.onRecognition(transaction, recognition)
            Logger.i("onRecognition : ${recognition?.text}")
            // Each recognized text is forwarded as it arrives; a null recognition or null text
            // becomes an empty string.
            callback?.onResult(
                RecognitionResult(
                    currentLanguage!!,
                    recognition?.text ?: "",
                    sessionId,
                    recognitionMode == 1,
                    false
                )
            )
        }

        override fun onError(transaction: Transaction?, text: String?, exception: TransactionException?) {
            super.onError(transaction, text, exception)
            Logger.w("onError: ${exception?.code} $text, ${exception?.message}")
            // A missing exception is reported as code -1.
            callback?.onError(exception?.code?:-1)
        }

        override fun onFinishedRecording(transaction: Transaction?) {
            super.onFinishedRecording(transaction)
            stopVolumeTimer()
            callback?.onEndSpeech()
        }
    }

    private var volumeTimer: Timer? = null

    private fun startVolumeTimer() {
        stopVolumeTimer()
        volumeTimer = Timer()
        // The first poll runs at once, then every 500 ms on the timer's own thread, so onVolume is
        // called off the caller's thread.
        volumeTimer?.schedule(object : TimerTask() {
            override fun run() {
                var vol = transaction?.audioLevel ?: 0f
                if (vol > 0) {
                    // Positive levels are halved, then truncated: 7.6 becomes 3.8 and is reported
                    // as 3. With no transaction, 0 is reported.
                    vol /= 2f
                }
                callback?.onVolume(vol.toInt())
            }

        }, 0, 500L)
    }

    private fun stopVolumeTimer() {
        volumeTimer?.cancel()
        volumeTimer = null
    }

}
