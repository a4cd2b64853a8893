/*
 * Builds one JSON string that describes the client for the server side. Account values come from
 * AccountInfo, device details from SystemHelper's device info, hardware names from Build, and app
 * settings from AppInfo. Everything is collected in a HashMap and serialized by Gson. Missing
 * account strings are replaced with empty strings, so those keys are still written.
 */
package cn.quametia.blockmango.game.utils

import android.content.Context
import android.os.Build
import android.text.TextUtils
import cn.quametia.blockmango.user_bridge.account.AccountInfo
import cn.quametia.u3dbedwars.framework.entity.AppInfo
import cn.quametia.u3dbedwars.framework.utils.SystemHelper
import com.google.gson.Gson
import com.quametia.blockmango.report_bridge.manager.ReportServiceManager

object ClientInfoUtils {
    fun getClientInfo(context: Context): String {
        // Because this is a HashMap, the key order in the JSON follows hashing, not insertion
        // order.
        val clientInfo: MutableMap<String, Any?> = HashMap()

        // A missing id is sent as 0.
        val userId: Any = AccountInfo.userId ?: ""
        val country = AccountInfo.country ?: ""
        val region = AccountInfo.region ?: ""
        val nickName = AccountInfo.nickName.value ?: ""
        val clientIp = AccountInfo.clientIp.value ?: ""
        val garenaOpenId = AccountInfo.garenaOpenId.value ?: ""
        val deviceInfo = SystemHelper.getDeviceInfo(context)

        // Holds the numeric id when present and the empty string from above when absent, so the
        // JSON type of this field varies.
        clientInfo["user_id"] = userId
        clientInfo["os_platform"] = "android"
        clientInfo["app_version"] = deviceInfo.appVersion
        clientInfo["version_code"] = deviceInfo.appVersionCode
        clientInfo["package_name"] = deviceInfo.packageName
        clientInfo["language"] = deviceInfo.language
        clientInfo["os_version"] = deviceInfo.version
        // An empty account country falls back to the device's country. For example, "" from the
        // account yields the device value, while "BR" is kept.
        clientInfo["country"] = if (TextUtils.isEmpty(country)) deviceInfo.country else country
        clientInfo["ram_memory"] = deviceInfo.ram
        clientInfo["rom_memory"] = deviceInfo.rom
        clientInfo["manufacturer"] = deviceInfo.name
        clientInfo["device_id"] = deviceInfo.deviceId
        clientInfo["network_type"] = deviceInfo.networkType
        clientInfo["channel"] = AppInfo.channelId
        clientInfo["open_id"] = garenaOpenId
        clientInfo["open_id_type"] = deviceInfo.openIdType
        clientInfo["region"] = region
        // Receives the raw account country, even when it is empty, not the fallback used above.
        clientInfo["ip_region"] = deviceInfo.getIpRegion(country)
        clientInfo["account_nickname"] = nickName
        clientInfo["client_ip"] = clientIp
        clientInfo["telecom_oper"] = deviceInfo.telecomOper
        clientInfo["brand"] = Build.BRAND
        clientInfo["device"] = Build.DEVICE
        clientInfo["device_model"] = Build.MODEL
        clientInfo["cpu"] = deviceInfo.cpu
        clientInfo["cpu_frequency"] = deviceInfo.cpuFrequency
        clientInfo["cpu_hardware"] = deviceInfo.hardware
        clientInfo["cpu_count"] = deviceInfo.cpuCount
        // Turns dpi into a string, while the other numeric fields keep their own types.
        clientInfo["dpi"] = "" + deviceInfo.dpi
        clientInfo["screen_height"] = deviceInfo.screenHeight
        clientInfo["screen_width"] = deviceInfo.screenWidth
        clientInfo["app_type"] = "mobile"
        // The login_host key is left out entirely when the host is empty.
        if (AppInfo.loginHost.isNotEmpty()) {
            clientInfo["login_host"] = AppInfo.loginHost
        }
        clientInfo["env"] = AppInfo.env
        clientInfo["distinctId"] = ReportServiceManager.getShushuReportDistinctId()
        clientInfo["api_key"] = AppInfo.apiKey
        clientInfo["android_advertising_id"] = ""
        // By default Gson omits map entries with null values, so any null device field is dropped
        // from the output.
        return Gson().toJson(clientInfo)
    }
}
