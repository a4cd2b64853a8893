/*
 * Holds app-wide metadata as mutable fields on one shared singleton that other code sets and reads
 * directly. For example, InterceptorFilter copies the package names, version, channel, env,
 * language and apkSign into request headers when each request is built. Setting packageName also
 * recomputes splitPackageName through CommonHelper. Fields should be filled in before the first
 * request, or headers carry the empty defaults.
 */
package cn.quametia.u3dbedwars.framework.entity

import cn.quametia.u3dbedwars.framework.utils.CommonHelper

object AppInfo {
    var userLanguage: String = ""
    var appVersion: String = ""
    /**
     * The numeric code is sent as the "appVersion" header, while appVersion goes out as
     * "appVersionName".
     */
    var appVersionCode: Int = 0
    var packageName: String = ""
        set(value) {
            field = value
            splitPackageName = CommonHelper.splitPackageName(value)
        }
    var splitPackageName: String = ""
    /**
     * Sent as the "md5" request header.
     */
    var apkSign: String = ""
    var rootPath: String? = null // app根路径
    var channelId: String = "" // 渠道id
    var fixedUrl: String = "" // 主固定域名
    var fixedUrlBackup: String = "" // 备用固定域名

    var tempUrl: String = "" // 主临时域名
    var tempBackupUrl: String = "" // 备用临时域名
    var baseUrl: String = "" // 当前正在使用的域名
    var backupBaseUrl: String = "" // 当前可切换的备用域名

    var h5ReleaseUrl: String = "https://www.h5.example"
    var packageNameEn: String = ""
    var env: String = ""
    val ipAddress = ""
    var reportHuaweiBaseUrl: String = ""
    var reportHuaweiBackupUrl: String = ""
    var reportHuaweiSecret: String = ""
    var remoteConfig = AppConfig()

    var hasReportMd5 = false

    var certInfo:String = "" //渠道包来源证书

    var isOpenMtp = false

    var adjustAppId:String = "" // adjustappId
    var shushuApiId:String = ""
    var shushuServiceUrl:String = ""
    var loginHost = ""
    var apiKey = ""

    /**
     * Lists every field, including apkSign, apiKey and the report secret, with their values as
     * they are. remoteConfig is shown through its own toString.
     */
    override fun toString(): String {
        return "AppInfo(userLanguage='$userLanguage', appVersion='$appVersion', " +
                "appVersionCode=$appVersionCode, packageName='$packageName', " +
                "splitPackageName='$splitPackageName', " +
                "apkSign='$apkSign', " +
                "rootPath=$rootPath, " +
                "channelId='$channelId', " +
                "fixedUrl='$fixedUrl', " +
                "fixedUrlBackup='$fixedUrlBackup', " +
                "tempUrl='$tempUrl', " +
                "tempBackupUrl='$tempBackupUrl', " +
                "baseUrl='$baseUrl', " +
                "backupBaseUrl='$backupBaseUrl', " +
                "h5ReleaseUrl='$h5ReleaseUrl', " +
                "packageNameEn='$packageNameEn', " +
                "env='$env', " +
                "ipAddress='$ipAddress', " +
                "reportHuaweiBaseUrl='$reportHuaweiBaseUrl', " +
                "reportHuaweiBackupUrl='$reportHuaweiBackupUrl', " +
                "reportHuaweiSecret='$reportHuaweiSecret', " +
                "remoteConfig=$remoteConfig, " +
                "hasReportMd5=$hasReportMd5, " +
                "certInfo='$certInfo', " +
                "isOpenMtp=$isOpenMtp, " +
                "adjustAppId='$adjustAppId', " +
                "shushuApiId='$shushuApiId', " +
                "shushuServiceUrl='$shushuServiceUrl', " +
                "loginHost='$loginHost', " +
                "apiKey='$apiKey')"
    }

}
