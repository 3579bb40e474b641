/*
 * Plays queued 16-bit mono PCM at 16000 Hz through a streaming AudioTrack on its own thread.
 * writeAudio puts blocks on a queue. The thread takes them one at a time and writes each in chunks
 * of the track's minimum buffer size, reporting start, finish or failure per session. cleanPlay
 * and destroy raise a counter that the writer checks between chunks, so the block being played
 * stops along with the queued ones. Blocks written before startPlay wait in the queue until it
 * runs.
 */
package com.fenrorex.universal.player

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.min

class PCMPlayer {
    private val queue = LinkedBlockingQueue<AudioData>()
    private var callback: IPlayerCallback? = null
    private var track: AudioTrack? = null
    private var thread: Thread? = null

    // Raised by cleanPlay, so that the audio being written stops too.
    @Volatile
    private var cleanCount = 0

    fun callback(callback: IPlayerCallback) {
        this.callback = callback
    }

    fun startPlay() {
        val channel = AudioFormat.CHANNEL_OUT_MONO
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        val size = AudioTrack.getMinBufferSize(RATE, channel, encoding)
        val track = AudioTrack(AudioManager.STREAM_MUSIC, RATE, channel, encoding, size, AudioTrack.MODE_STREAM)
        this.track = track
        track.play()
        thread = Thread {
            try {
                while (true) {
                    play(track, queue.take(), size)
                }
            } catch (e: InterruptedException) {
                // destroyed
            }
        }.apply { start() }
    }

    private fun play(track: AudioTrack, data: AudioData, chunk: Int) {
        // Snapshot of the counter. If cleanPlay or destroy runs during this block, the values
        // differ and the rest is dropped without onPlayerFinished.
        val count = cleanCount
        callback?.onPlayerStarted(data.sessionId)
        var offset = 0
        while (offset < data.bytes.size) {
            if (count != cleanCount) {
                return
            }
            val written = track.write(data.bytes, offset, min(chunk, data.bytes.size - offset))
            // A negative count is an AudioTrack error code, passed on as the failure's error.
            if (written < 0) {
                callback?.onPlayerFailure(data.sessionId, written)
                return
            }
            offset += written
        }
        callback?.onPlayerFinished(data.sessionId)
    }

    fun writeAudio(data: AudioData) {
        queue.put(data)
    }

    fun cleanPlay() {
        cleanCount++
        queue.clear()
        track?.run {
            pause()
            // Pause, then flush, drops audio already buffered in the track; play resumes it for
            // the next block.
            flush()
            play()
        }
    }

    fun destroy() {
        cleanCount++
        queue.clear()
        thread?.interrupt()
        thread = null
        track?.release()
        track = null
    }

    private companion object {
        const val RATE = 16000
    }
}
