/*
 * Holds one block of PCM bytes tagged with the session it belongs to.
 */
package com.fenrorex.universal.player

class AudioData(val sessionId: Int, val bytes: ByteArray)
