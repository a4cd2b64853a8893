package cn.quametia.u3dbedwars.http

import cn.quametia.u3dbedwars.framework.entity.AppInfo
import cn.quametia.u3dbedwars.framework.power.storage.Storage

/**
 * The config service on the server that AppInfo names at the time of the call.
 */
fun createSystemRemoteService(): SystemRemoteService? {
    return Storage.getHttpService(AppInfo.baseUrl, AppInfo.backupBaseUrl).create(SystemRemoteService::class.java)
}
