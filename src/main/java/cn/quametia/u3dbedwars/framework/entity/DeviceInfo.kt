package cn.quametia.u3dbedwars.framework.entity

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.telephony.TelephonyManager
import cn.quametia.u3dbedwars.framework.base.BaseApp
import cn.quametia.u3dbedwars.framework.utils.CommonHelper
import java.io.File
import java.util.Locale

/**
 * Facts about this device and app install, read from the app's context when first used.
 * Memory sizes are in bytes.
 */
object DeviceInfo {
    private val context: Context? = BaseApp.appContext
    private val metrics = context?.resources?.displayMetrics

    val deviceId: String = CommonHelper.getAndroidId(context)
    val language: String = Locale.getDefault().language
    val country: String = Locale.getDefault().country

    /** The advertising id, once it has been fetched. */
    var aaid: String = ""

    /** The folder of the unpacked game resources under the external cache. */
    var gameResFileName: String = ""

    /** The install's package and version, as the app set them in AppInfo at start. */
    val packageName get() = AppInfo.packageName
    val appVersion get() = AppInfo.appVersion
    val appVersionCode get() = AppInfo.appVersionCode
    val version: String = Build.VERSION.RELEASE
    val name: String = Build.MANUFACTURER
    val hardware: String = Build.HARDWARE
    val cpu: String = Build.SUPPORTED_ABIS.firstOrNull() ?: ""
    val cpuCount = Runtime.getRuntime().availableProcessors()
    val cpuFrequency: String = File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")
        .let { if (it.canRead()) it.readText().trim() else "" }
    val telecomOper: String = (context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
        ?.networkOperatorName ?: ""
    val ram: String = ActivityManager.MemoryInfo().also {
        (context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(it)
    }.totalMem.toString()
    val rom: String = Environment.getDataDirectory().totalSpace.toString()
    val dpi = metrics?.densityDpi ?: 0
    val screenHeight = metrics?.heightPixels ?: 0
    val screenWidth = metrics?.widthPixels ?: 0

    @Suppress("DEPRECATION")
    val networkType: String
        get() = (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.activeNetworkInfo?.typeName ?: "NONE"

    val openIdType get() = CurUserInfo.openIdType

    /** The region of the account's country, or the device's when the account has none. */
    fun getIpRegion(country: String): String = country.ifEmpty { this.country }
}
