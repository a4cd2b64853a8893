/*
 * Gives a cached pool for blocking work and posts blocks to the main looper's queue, never running
 * them inline.
 */
package cn.quametia.u3dbedwars.framework.power.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ThreadPool {
    val ioPool: ExecutorService = Executors.newCachedThreadPool()

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun postMainThread(block: () -> Unit) {
        mainHandler.post(block)
    }
}
