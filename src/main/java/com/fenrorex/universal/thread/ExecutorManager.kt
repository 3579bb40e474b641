/*
 * Shares one process-wide executor, created lazily, so synthesis requests run one at a time in
 * submission order.
 */
package com.fenrorex.universal.thread

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ExecutorManager private constructor() {
    /** One request at a time; the queue holds the pending ones in order. */
    val synthesisThread = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())

    companion object {
        private val manager by lazy { ExecutorManager() }

        fun build() = manager
    }
}
