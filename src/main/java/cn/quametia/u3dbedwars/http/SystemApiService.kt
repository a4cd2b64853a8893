/*
 * Coroutine wrappers that run the SystemRemoteService calls on Dispatchers.IO. The Retrofit
 * service is created lazily, once. If it is null, each method returns null rather than a response,
 * so callers must handle null as well as the error case.
 */
package cn.quametia.u3dbedwars.http

import cn.quametia.u3dbedwars.framework.power.remote.response.ErrorResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.HttpResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import cn.quametia.u3dbedwars.http.entity.LatestVersion
import cn.quametia.u3dbedwars.http.entity.ServerNoticeResponse

import java.util.Locale

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SystemApiService {
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
    private val api: SystemRemoteService? by lazy { createSystemRemoteService() }

    suspend fun getSystemNotice(): NetworkResponse<HttpResponse<ServerNoticeResponse>, ErrorResponse>? {
        return withContext(dispatcher) {
            // Sends the default locale's language code, such as "en", as the language header.
            api?.getSystemNotice(Locale.getDefault().language)
        }
    }

    suspend fun checkAppVersion(): NetworkResponse<HttpResponse<LatestVersion>, ErrorResponse>? {
        return withContext(dispatcher) {
            api?.checkBedWarAppVersion()
        }
    }

    suspend fun getServerTime(): NetworkResponse<HttpResponse<Long>, ErrorResponse>? {
        return withContext(dispatcher) {
            api?.getServerTime()
        }
    }
}
