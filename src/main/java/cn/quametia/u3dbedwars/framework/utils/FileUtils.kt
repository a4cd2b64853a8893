package cn.quametia.u3dbedwars.framework.utils

import cn.quametia.u3dbedwars.framework.base.BaseApp
import cn.quametia.u3dbedwars.framework.entity.DeviceInfo
import java.io.File

object FileUtils {
    /**
     * The background image among the unpacked game resources, or null while there is none.
     */
    fun getGameBGResFilePath(): String? {
        val file = File(BaseApp.app?.externalCacheDir, "${DeviceInfo.gameResFileName}/bg.png")
        return if (file.exists()) file.absolutePath else null
    }
}
