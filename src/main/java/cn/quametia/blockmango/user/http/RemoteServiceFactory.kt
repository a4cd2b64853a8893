package cn.quametia.blockmango.user.http

import cn.quametia.u3dbedwars.framework.entity.AppInfo
import cn.quametia.u3dbedwars.framework.power.storage.Storage

/**
 * The account service on the server that AppInfo names at the time of the call.
 */
fun createRemoteService(): TempRemoteService {
    return Storage.getHttpService(AppInfo.baseUrl, AppInfo.backupBaseUrl).create(TempRemoteService::class.java)
}
