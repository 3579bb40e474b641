/*
 * Reports that a session's audio started, finished or failed with an error code.
 */
package com.fenrorex.universal.player

interface IPlayerCallback {
    fun onPlayerStarted(sessionId: Int)
    fun onPlayerFinished(sessionId: Int)
    fun onPlayerFailure(sessionId: Int, error: Int)
}
