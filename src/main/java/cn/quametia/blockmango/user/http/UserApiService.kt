/*
 * Declares the Retrofit calls for the current user's details and for making a role. UserApiService
 * runs them on the IO dispatcher and passes each answer through tempApiTransform before returning
 * it; a null answer stays null.
 */
package cn.quametia.blockmango.user.http

import cn.quametia.blockmango.user.http.entity.User
import cn.quametia.u3dbedwars.framework.entity.AppInfo
import cn.quametia.u3dbedwars.framework.power.remote.response.ErrorResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.HttpResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import cn.quametia.u3dbedwars.framework.power.remote.tempApiTransform
import cn.quametia.u3dbedwars.framework.power.storage.Storage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The details of the user whose token the request carries. The server answers 1002 while the user
 * has no role (nickname); posting a nickname makes it.
 */
interface UserRemoteService {
    @GET("/user/api/v1/user/details")
    suspend fun details(): NetworkResponse<HttpResponse<User>, ErrorResponse>?

    @POST("/user/api/v1/user/details")
    suspend fun makeRole(@Body role: Map<String, String>): NetworkResponse<HttpResponse<User>, ErrorResponse>?
}

object UserApiService {
    /**
     * Built once, on first use, so later changes to AppInfo's base URLs don't reach this service.
     */
    private val api: UserRemoteService by lazy {
        Storage.getHttpService(AppInfo.baseUrl, AppInfo.backupBaseUrl).create(UserRemoteService::class.java)
    }

    suspend fun updateInfo(): NetworkResponse<HttpResponse<User>, ErrorResponse>? {
        // withContext runs the request on Dispatchers.IO; the caller resumes with the transformed
        // answer.
        return withContext(Dispatchers.IO) {
            api.details()?.tempApiTransform()
        }
    }

    suspend fun makeRole(nickName: String): NetworkResponse<HttpResponse<User>, ErrorResponse>? {
        return withContext(Dispatchers.IO) {
            // The body is a map with the single key nickName.
            api.makeRole(mapOf("nickName" to nickName))?.tempApiTransform()
        }
    }
}
