package cn.quametia.u3dbedwars.ui.welcome.task

import cn.quametia.u3dbedwars.framework.entity.DeviceInfo
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.ui.welcome.WelcomeFragment

import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * Reads the Google advertising id into DeviceInfo.aaid; without Play services it goes on without.
 */
class GetGoogleAAIDTask(fragment: WelcomeFragment, progressStart: Int, progressEnd: Int) :
    InitProgressTask(fragment, progressStart, progressEnd) {

    override fun run() {
        val context = fragment.requireContext().applicationContext
        // The id must not be read on the main thread.
        Power.threadPool.ioPool.execute {
            try {
                DeviceInfo.aaid = AdvertisingIdClient.getAdvertisingIdInfo(context).id ?: ""
            } catch (e: Exception) {
                Power.logger.e("GetGoogleAAIDTask", "no advertising id: $e")
            }
            finish()
        }
    }
}
