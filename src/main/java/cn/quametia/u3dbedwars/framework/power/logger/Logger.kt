/*
 * Every level writes to Logcat under the given tag, or "Power" when none is given, then hands the
 * same tag and message to the callback; the level is not passed on.
 */
package cn.quametia.u3dbedwars.framework.power.logger

import android.util.Log

/**
 * Writes to android.util.Log and hands every line on to the callback, if one is set.
 */
class Logger {

    interface LogCallback {
        fun onLog(tag: String, message: String)
    }

    /**
     * Volatile so a callback set on one thread is seen by logging calls on other threads.
     */
    @Volatile
    private var callback: LogCallback? = null

    fun setLogCallback(callback: LogCallback?) {
        this.callback = callback
    }

    fun d(msg: String) = d(TAG, msg)

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        callback?.onLog(tag, msg)
    }

    fun e(msg: String) = e(TAG, msg)

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
        callback?.onLog(tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        callback?.onLog(tag, msg)
    }

    private companion object {
        const val TAG = "Power"
    }
}
