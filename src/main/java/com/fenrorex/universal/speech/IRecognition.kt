/*
 * Declares the recognition engine and its callbacks. The chainable setters return the engine, so
 * they can be set up before startRecognition. Each result carries its session, whether the mode is
 * continuous, and whether it ends the recognition.
 */
package com.fenrorex.universal.speech

import com.fenrorex.universal.entity.language.Language

interface IRecognition {
    fun audioSourceBy(source: Int): IRecognition
    fun callback(callback: IRecognitionCallback): IRecognition
    fun destroy()
    fun languageSwitcher(language: Language): IRecognition
    /**
     * In mode 2 the tests expect state 1 to start a transaction for the session, state 3 to stop
     * it, and state 2 to start none.
     */
    fun writeShortAudio(state: Int, session: Int, audio: ByteArray?)
    fun writeStreamAudio(audio: ByteArray)
    fun writeFileAudio(session: Int, audioFile: String)
    fun getRecognitionMode(): Int
    fun isRecognition(): Boolean
    fun startRecognition(mode: Int, language: Language)
    fun stopRecognition()
}

interface IRecognitionCallback {
    fun onBeginSpeech()
    fun onEndSpeech()
    fun onVolume(volume: Int)
    fun onResult(result: RecognitionResult)
    fun onError(code: Int)
    fun onFinished()
}

/** [continuous] is true in mode 1 (dictation); [last] marks the end of the recognition. */
data class RecognitionResult(
    val language: Language,
    val text: String,
    val sessionId: Int,
    val continuous: Boolean,
    val last: Boolean
)
