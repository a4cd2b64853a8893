/*
 * Adds headers to an OkHttp request being built, chosen by substrings of its URL. filterUrl is the
 * entry point. A URL matching emptyHeaderFilter gets no headers. Any other URL gets the common
 * headers, and one that also matches loginFilterUrls also gets device and identity headers. All
 * values are read from AppInfo, CurUserInfo and DeviceInfo at call time, so those must be set
 * before requests are built.
 */
package cn.quametia.u3dbedwars.framework.power.remote.interceptor

import android.os.Build
import android.text.TextUtils
import cn.quametia.u3dbedwars.framework.entity.AppInfo
import cn.quametia.u3dbedwars.framework.entity.CurUserInfo
import cn.quametia.u3dbedwars.framework.entity.DeviceInfo
import okhttp3.Request

object InterceptorFilter {

    /**
     * Matched with contains, not equality. For example, "/account/login/x" matches both "/login"
     * and "/account/login", and an entry without a leading slash, such as "lock/region", can match
     * anywhere in the URL.
     */
    private val loginFilterUrls = arrayOf(
        "/register",
        "/login",
        "/app/auth-token",
        "/app/renew",
        "/app/login",
        "/tourist/login",
        "/app/login",
        "/login/bind",
        "/user/details/info",
        "/bind/info/get",
        "device/bind/info/get",
        "client/trigger/event",
        "lock/region",
        "/account/auth-token",
        "/account/register",
        "/account/login"
    )
    /**
     * Checked before anything else, so these paths win even if they also contain a login path.
     */
    private val emptyHeaderFilter = arrayOf(
        "/game-map",
        "/game-res"
    )

    /**
     * Uses addHeader, which appends. Calling this twice on the same builder sends each header
     * twice.
     */
    fun filterUrl(url: String, requestBuilder: Request.Builder) {
        // An empty URL gets no headers at all.
        if (TextUtils.isEmpty(url)) {
            return
        }
        // For example, ".../game-res/a" returns here with no headers added.
        for (s in emptyHeaderFilter) {
            if (url.contains(s)) {
                return
            }
        }
        addNormalHeaders(requestBuilder)
        // Returns on the first match, so login headers are added once even when several entries
        // match the same URL.
        for (s in loginFilterUrls) {
            if (url.contains(s)) {
                addLoginHeaders(requestBuilder)
                return
            }
        }
    }

    private fun addNormalHeaders(requestBuilder: Request.Builder) {
        requestBuilder.addHeader("userId", CurUserInfo.userId.toString())
        requestBuilder.addHeader("packageName", AppInfo.splitPackageName)
        requestBuilder.addHeader("packageNameFull", AppInfo.packageName)
        requestBuilder.addHeader("androidVersion", Build.VERSION.SDK_INT.toString())
        requestBuilder.addHeader("OS", "android")
        requestBuilder.addHeader("appLanguage", DeviceInfo.language)
        requestBuilder.addHeader("appVersion", AppInfo.appVersionCode.toString())
        requestBuilder.addHeader("appVersionName", AppInfo.appVersion)
        requestBuilder.addHeader("channel", AppInfo.channelId)
        requestBuilder.addHeader("uid_register_ts", CurUserInfo.registerTime.toString())
        requestBuilder.addHeader("device_register_ts", CurUserInfo.deviceRegisterTime.toString())
        requestBuilder.addHeader("eventType", "app")
        requestBuilder.addHeader("userDeviceId", DeviceInfo.deviceId)
        requestBuilder.addHeader("userLanguage", AppInfo.userLanguage)
        requestBuilder.addHeader("region", CurUserInfo.region)
        requestBuilder.addHeader("clientType", "client")
        requestBuilder.addHeader("env", AppInfo.env)
        requestBuilder.addHeader("package_name_en", AppInfo.packageNameEn)
        requestBuilder.addHeader("md5", AppInfo.apkSign)
    }

    /**
     * Concatenating with "" turns numbers and nullable values into strings, so a null becomes
     * "null". rom, openId and clientIP are passed as they are. DeviceInfo.aaid and Build.MODEL are
     * each sent under two header names.
     */
    private fun addLoginHeaders(requestBuilder: Request.Builder) {
        requestBuilder.addHeader("adid", "" + DeviceInfo.aaid)
        requestBuilder.addHeader("telecomOper", "" + DeviceInfo.telecomOper)
        requestBuilder.addHeader("manufacturer", "" + DeviceInfo.name)
        requestBuilder.addHeader("network", "" + DeviceInfo.networkType)
        requestBuilder.addHeader("brand", "" + Build.BRAND)
        requestBuilder.addHeader("model", "" + Build.MODEL)
        requestBuilder.addHeader("device", "" + Build.DEVICE)
        requestBuilder.addHeader("deviceModel", "" + Build.MODEL)
        requestBuilder.addHeader("board", "" + Build.BOARD)
        requestBuilder.addHeader("cpu", "" + DeviceInfo.cpu)
        requestBuilder.addHeader("cpuFrequency", "" + DeviceInfo.cpuFrequency)
        requestBuilder.addHeader("dpi", "" + DeviceInfo.dpi)
        requestBuilder.addHeader("screenHeight", "" + DeviceInfo.screenHeight)
        requestBuilder.addHeader("screenWidth", "" + DeviceInfo.screenWidth)
        requestBuilder.addHeader("ram_memory", "" + DeviceInfo.ram)
        requestBuilder.addHeader("rom_memory", DeviceInfo.rom)
        requestBuilder.addHeader("open_id", CurUserInfo.openId)
        requestBuilder.addHeader("open_id_type", "" + CurUserInfo.openIdType)
        requestBuilder.addHeader("client_ip", CurUserInfo.clientIP)
        requestBuilder.addHeader("apps_flyer_gaid", DeviceInfo.aaid)
    }
}
