/*
 * Declares the synthesis engine with chainable setters for playback, clean-up and callbacks. Each
 * request carries language, text and a session id, which come back in onStarted and onError.
 */
package com.fenrorex.universal.speech

import com.fenrorex.universal.entity.language.Language

interface ISynthesis {
    fun autoPlay(autoPlay: Boolean): ISynthesis
    fun autoCleanPlay(clean: Boolean): ISynthesis
    fun callback(callback: ISynthesisCallback): ISynthesis
    fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis
    fun destroy()
    fun putSynthesis(data: SynthesisData): Boolean
    fun startSynthesis(data: SynthesisData): Boolean
    fun stopSynthesis()
}

interface ISynthesisCallback {
    fun onStarted(sessionId: Int)
    fun onPCMAudio(bytes: ByteArray)
    fun onFinished()
    fun onError(sessionId: Int, code: Int)
}

interface ITTSAudioCallback {
    fun onTTSAudio(sessionId: Int, type: Int, path: String)
}

data class SynthesisData(val language: Language, val text: String, val sessionId: Int)
