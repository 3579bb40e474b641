/*
 * Turns text into PCM audio by posting it to the cloud synthesis endpoint on a worker executor,
 * then plays the bytes, saves them and hands them to the callbacks. startSynthesis and
 * stopSynthesis bump cleanCount, drop queued requests and clear the player, while putSynthesis
 * only adds another request behind the current ones. Each request remembers the count from when it
 * was dispatched and discards its audio if the count has changed. The player is started at
 * construction and its events reach the ISynthesisCallback; with autoPlay off, onFinished comes
 * straight after the audio is delivered.
 */
package com.fenrorex.nuance

import android.content.Context
import android.text.TextUtils
import com.fenrorex.logger.Logger
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.player.AudioData
import com.fenrorex.universal.player.IPlayerCallback
import com.fenrorex.universal.player.PCMPlayer
import com.fenrorex.universal.speech.ISynthesis
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.FileUtils
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class NuanceSynthesis(context: Context) : ISynthesis {

    private var player: PCMPlayer? = null

    private var callback: ISynthesisCallback? = null
    private var ttsAudioCallback: ITTSAudioCallback? = null
    private var synthesizing = false
    // Raised by startSynthesis and stopSynthesis; a request sent before then drops its audio.
    @Volatile
    private var cleanCount = 0
    private var autoPlay: Boolean = true
    private var autoCleanPlay: Boolean = false

    // forwards player events to the synthesis callback
    private val playerCallback = object : IPlayerCallback {
        override fun onPlayerFailure(sessionId: Int, error: Int) {
            callback?.onError(sessionId, error)
        }

        override fun onPlayerFinished(sessionId: Int) {
            callback?.onFinished()
        }

        override fun onPlayerStarted(sessionId: Int) {
            callback?.onStarted(sessionId)
        }
    }

    init {
        /** PCM player for the audio data returned by the synthesis service,
         * released in [ISynthesis.destroy].
         * */
        player = PCMPlayer()
        // set player callback to synthesis's player callback
        player?.callback(playerCallback)
        player?.startPlay()
    }

    override fun autoPlay(autoPlay: Boolean): ISynthesis {
        this.autoPlay = autoPlay
        return this
    }

    override fun autoCleanPlay(clean: Boolean): ISynthesis {
        this.autoCleanPlay = clean
        return this
    }

    override fun callback(callback: ISynthesisCallback): ISynthesis {
        this.callback = callback
        return this
    }

    override fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis {
        this.ttsAudioCallback = callback
        return this
    }

    override fun destroy() {
        // Stopping first drops pending work and makes in-flight requests discard their audio, and
        // only then is the player released.
        stopSynthesis()
        player?.destroy()
    }

    /**
     * Dispatched without clearing the queue or the player, so earlier requests still deliver their
     * audio.
     */
    override fun putSynthesis(data: SynthesisData): Boolean {
        synthesizing = true
        dispatchSynthesis(data)
        return true
    }

    override fun startSynthesis(data: SynthesisData): Boolean {
        synthesizing = true
        // clean
        cleanCount++
        getSynthesisExecutor().queue.clear()
        // The player is cleared before the new request is queued. queue.clear only removes tasks
        // that are not yet running, so a request already running is stopped by the cleanCount
        // check instead.
        player?.cleanPlay()
        dispatchSynthesis(data)
        return true
    }

    override fun stopSynthesis() {
        synthesizing = false
        cleanCount++
        player?.cleanPlay()
        getSynthesisExecutor().queue.clear()
    }

    private fun getSynthesisExecutor(): ThreadPoolExecutor {
        return ExecutorManager.build().synthesisThread
    }

    private fun dispatchSynthesis(data: SynthesisData) {
        // Captured now, on the caller's thread, so that a later start or stop can be detected when
        // the response returns.
        val count = cleanCount
        getSynthesisExecutor().execute {
            try {
                requestSynthesis(data, count)
            } catch (e: IOException) {
                // Network failures, including the 6-second connect, write and read timeouts, are
                // reported as 5003.
                callback?.onError(data.sessionId, 5003)
            }
        }
    }

    /**
     * Builds endpoint?key=value&... from buildParams, with each value URL-encoded. The parameters
     * sit in a HashMap, so their order is not fixed: the result may be voice=A&ttsLang=B or the
     * reverse.
     */
    private fun buildUrl(language: Language): String {
        val builder = StringBuilder(Nuance.getTTSUrl())
        val paramsMap = buildParams(language)

        // add params
        builder.append('?')
        // first param
        var firstParam = true
        paramsMap.keys.forEach { key ->
            if (paramsMap[key] != null) {
                // value
                val value = paramsMap[key]!!
                if (!firstParam) {
                    builder.append('&')
                } else {
                    firstParam = false
                }
                builder.append(key)
                builder.append('=')
                builder.append(urlEncode(value))
            }
        }

        return builder.toString()
    }

    private fun urlEncode(s: String): String {
        var value = s
        // Empty strings are returned unchanged; others are form-encoded, so "a b" becomes "a+b".
        if (!TextUtils.isEmpty(value)) {
            try {
                value = URLEncoder.encode(value, "utf-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

        }
        return value
    }

    // request synthesis
    private fun requestSynthesis(data: SynthesisData, count: Int) {
        val url = buildUrl(data.language)
        val okHttpClient = OkHttpClient.Builder().connectTimeout(6, TimeUnit.SECONDS).writeTimeout(6, TimeUnit.SECONDS).readTimeout(6, TimeUnit.SECONDS).build()
        val requestBody = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), data.text)
        val request = Request.Builder().url(url).addHeader("Content-Type", "text/plain").addHeader("Accept", "audio/x-wav;codec=pcm;bit=16;rate=16000").post(requestBody).build()
        val response = okHttpClient.newCall(request).execute()
        val code = response?.code()
        // Failures are reported with the HTTP status before the cleanCount check, so a stale
        // request can still raise onError.
        if (code != Nuance.RESPOND_OK) {
            Logger.w("synthesis code : ${response?.code()}, body : ${response?.body()?.string()}")
            callback?.onError(data.sessionId, response?.code() ?: 5003)
        } else {
            // The whole body is read into memory before the check for a stale request.
            val bytes = response.body()!!.bytes()
            // If cleanCount has changed, startSynthesis or stopSynthesis ran in the meantime, so
            // this audio is dropped with no callback.
            if (count != cleanCount) {
                return
            }
            if (autoPlay) {
                player?.writeAudio(AudioData(data.sessionId, bytes))
            }
            if (ttsAudioCallback != null) {
                saveAudio(data.sessionId, 2, bytes)
            }
            callback?.onPCMAudio(bytes)
            // With autoPlay, the player's finished event reports completion; without it, finishing
            // is reported here.
            if (!autoPlay) {
                callback?.onFinished()
            }
        }
    }


    private fun saveAudio(sessionId: Int, type: Int, bytes: ByteArray) {
        // Each result overwrites the same file path, and the callback fires only when the write
        // succeeds.
        if (FileUtils.bytesToFile(Constant.PATH_SYNTHESIS_AUDIO, bytes)) {
            ttsAudioCallback?.onTTSAudio(sessionId, type, Constant.PATH_SYNTHESIS_AUDIO)
        }
    }

    /**
     * Credentials, the device id, and the language's voice and synthesis language, all sent as
     * query parameters rather than in the body.
     */
    private fun buildParams(language: Language): Map<String, String> {
        // params map
        val nuanceParams = HashMap<String, String>()
        nuanceParams["appId"] = Nuance.appid
        nuanceParams["appKey"] = Nuance.appkey
        nuanceParams["id"] = Nuance.id
        nuanceParams["voice"] = language.synthesis.voicer
        nuanceParams["ttsLang"] = language.synthesis.language
        return nuanceParams
    }
}
