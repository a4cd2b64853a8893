package cn.quametia.u3dbedwars.framework.utils

import android.content.Context
import cn.quametia.u3dbedwars.framework.entity.DeviceInfo

object SystemHelper {
    /**
     * The one DeviceInfo, which reads the app's context itself.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getDeviceInfo(context: Context?): DeviceInfo = DeviceInfo
}
