/*
 * Retrofit interface for the system endpoints. Each suspend call is typed as a NetworkResponse
 * with an HttpResponse success body and an ErrorResponse error type.
 */
package cn.quametia.u3dbedwars.http

import cn.quametia.u3dbedwars.framework.power.remote.response.ErrorResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.HttpResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import cn.quametia.u3dbedwars.http.entity.LatestVersion
import cn.quametia.u3dbedwars.http.entity.ServerNoticeResponse

import retrofit2.http.GET
import retrofit2.http.Header

interface SystemRemoteService {

    /**
     * These paths start with a slash, so Retrofit resolves them against the root of the base URL's
     * host and drops any path in the base URL.
     */
    @GET("/notice/api/v1/server-notice/config")
    suspend fun getSystemNotice(
        @Header("language") language: String,
    ): NetworkResponse<HttpResponse<ServerNoticeResponse>, ErrorResponse>

    @GET("/config/files/indiegame-new-bed-war-check-version")
    suspend fun checkBedWarAppVersion(): NetworkResponse<HttpResponse<LatestVersion>, ErrorResponse>

    /**
     * The server time comes back as a Long inside HttpResponse.
     */
    @GET("/server-time")
    suspend fun getServerTime(): NetworkResponse<HttpResponse<Long>, ErrorResponse>

}
