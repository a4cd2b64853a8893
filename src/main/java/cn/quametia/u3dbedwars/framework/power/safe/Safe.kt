package cn.quametia.u3dbedwars.framework.power.safe

import android.util.Log
import cn.quametia.u3dbedwars.framework.power.Power

/**
 * Runs a block and logs what it throws instead of passing it on.
 */
class Safe {
    fun safeRun(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            Power.logger.e("Safe", Log.getStackTraceString(e))
        }
    }
}
