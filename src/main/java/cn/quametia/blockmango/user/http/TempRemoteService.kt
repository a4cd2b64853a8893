/*
 * Describes the user-service HTTP endpoints as suspend functions that Retrofit implements at
 * runtime, turning each annotated parameter into a header, a query value or a request body.
 * TempApiService calls these methods through one shared instance and supplies the device id,
 * signature, appType and package name. Every path begins with a slash, so Retrofit resolves it
 * from the base URL's host and drops any path segments the base URL itself carries.
 */
package cn.quametia.blockmango.user.http

import cn.quametia.blockmango.user.http.entity.AccountLoginClientRequest
import cn.quametia.blockmango.user.http.entity.AuthTokenResponse
import cn.quametia.blockmango.user.http.entity.SetPasswordForm
import cn.quametia.blockmango.user.http.entity.User
import cn.quametia.blockmango.user.http.entity.UserVerifySettingsInfo
import cn.quametia.blockmango.user.http.entity.ValidateFrozenResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.ErrorResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.HttpResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse

import com.lanlalin.center.entity.NewUserAppealStatusResponse
import com.lanlalin.center.entity.UserNewAppealRequest

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit leaves out a header or query whose argument is null. For example, lockRegion or
 * recommendList called with a null msg sends no msg header, and renew with a null account sends no
 * account query. A value can travel in different places: appType is a header on most calls but a
 * query value on touristLogin. renew posts to the register path. Each endpoint carries its own API
 * version in the path, from v1 to v5, so changing one leaves the others as they are.
 */
interface TempRemoteService {

    /**
     * The login form is written as the POST body by whatever converter the Retrofit instance is
     * built with. The bmg-device-id and bmg-sign headers used here recur on every signed call
     * below, and verifyCode and getVerifyStatus bind the signature through a parameter named sign.
     */
    @POST("/user/api/v4/account/login")
    suspend fun login(
        @Body loginAccountForm: AccountLoginClientRequest,
        @Header("bmg-device-id") deviceId: String,
        @Header("bmg-sign") signature: String,
        @Header("appType") appType: String,
        @Header("package-name") packageName: String
    ): NetworkResponse<HttpResponse<User>, ErrorResponse>?

    @GET("/user/api/v5/account/auth-token")
    suspend fun authToken(
        @Header("bmg-user-id") userId: Long?,
        @Header("bmg-device-id") deviceId: String,
        @Header("bmg-sign") signature: String,
        @Header("appType") appType: String,
        @Header("package-name") packageName: String
    ): NetworkResponse<HttpResponse<AuthTokenResponse>, ErrorResponse>?

    @POST("/user/api/v3/account/tourist/login")
    suspend fun touristLogin(
        @Header("bmg-device-id") deviceId: String,
        @Header("bmg-sign") signature: String,
        @Query("appType") appType: String,
        @Query("touristId") touristId: String,
        @Header("package-name") packageName: String
    ): NetworkResponse<HttpResponse<User>, ErrorResponse>?

    @POST("/user/api/v1/lock/region")
    suspend fun lockRegion(
        @Header("msg") msg: String?,
        @Header("appType") appType: String,
        @Header("package-name") packageName: String
    ): NetworkResponse<HttpResponse<Any>, ErrorResponse>?

    @GET("/user/api/v1/region/recommend/list")
    suspend fun recommendList(
        @Header("msg") msg: String?,
        @Header("language") appLanguage: String,
        @Header("appType") appType: String,
        @Header("package-name") packageName: String
    ): NetworkResponse<HttpResponse<List<String>>, ErrorResponse>?

    @POST("/user/api/v3/account/register")
    suspend fun renew(
        @Header("bmg-device-id") deviceId: String,
        @Header("bmg-sign") signature: String,
        @Query("account") account: String?,
        @Body form: SetPasswordForm?,
        @Header("appType") appType: String,
        @Header("package-name") packageName: String
    ): NetworkResponse<HttpResponse<AuthTokenResponse>, ErrorResponse>?

    @GET("/user/api/v3/users/verify/user/security/settings")
    suspend fun getUserVerifySettingsInfo(
        @Query("userId") userId: String,
        @Header("language") language: String
    ): NetworkResponse<HttpResponse<UserVerifySettingsInfo>, ErrorResponse>?

    @POST("/user/api/v1/account/invalid/check")
    suspend fun accountCheck(
        @Header("bmg-device-id") deviceId: String,
        @Header("bmg-sign") signature: String,
        @Query("account") account: String,
        @Query("userId") userId: Long,
        @Query("type") type: String
    ): NetworkResponse<HttpResponse<Boolean>, ErrorResponse>?

    @GET("/user/api/v1/user/random/nickname")
    suspend fun getRandomNickName(
        @Header("language") language: String
    ): NetworkResponse<HttpResponse<String>, ErrorResponse>?


    @POST("/user/api/v1/vc/validate")
    suspend fun verifyCode(
        @Query("uid") uid: Long?,
        @Query("code") code: String,
        @Header("bmg-device-id") deviceId: String,
        @Header("bmg-sign") sign: String
    ): NetworkResponse<HttpResponse<Any>, ErrorResponse>?

    @GET("/user/api/v1/vc/is-frozen")
    suspend fun getVerifyStatus(
        @Query("uid") uid: Long?,
        @Header("bmg-device-id") deviceId: String,
        @Header("bmg-sign") sign: String
    ): NetworkResponse<HttpResponse<ValidateFrozenResponse>, ErrorResponse>?

    @GET("/user/api/v1/new/appeal/status")
    suspend fun getAppealStatus(@Query("userId") userId: Long): NetworkResponse<HttpResponse<NewUserAppealStatusResponse>, ErrorResponse>?

    @POST("/user/api/v1/new/appeal/info/handle")
    suspend fun postAppealInfo(@Body data: UserNewAppealRequest): NetworkResponse<HttpResponse<Any>, ErrorResponse>?
}
