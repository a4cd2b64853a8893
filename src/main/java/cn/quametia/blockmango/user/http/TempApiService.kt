/*
 * Wraps each user-service HTTP call in a suspend function that fills in the device id, signature,
 * appType and package name, so callers pass only their own arguments. Every method switches to the
 * IO dispatcher and calls the shared, lazily built remote service. A non-null reply goes through
 * tempApiTransform, and a null reply reaches the caller as null. Callers must be inside a
 * coroutine, but they may start from the main thread because the work runs on the dispatcher.
 */
package cn.quametia.blockmango.user.http

import android.content.Context

import cn.quametia.blockmango.user.http.entity.AccountLoginClientRequest
import cn.quametia.blockmango.user.http.entity.AuthTokenResponse
import cn.quametia.blockmango.user.http.entity.SetPasswordForm
import cn.quametia.blockmango.user.http.entity.User
import cn.quametia.blockmango.user.http.entity.UserVerifySettingsInfo
import cn.quametia.blockmango.user.http.entity.ValidateFrozenResponse
import cn.quametia.u3dbedwars.framework.entity.AppInfo
import cn.quametia.u3dbedwars.framework.entity.DeviceInfo
import cn.quametia.u3dbedwars.framework.power.remote.tempApiTransform
import cn.quametia.u3dbedwars.framework.power.remote.response.ErrorResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.HttpResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import cn.quametia.u3dbedwars.framework.utils.CommonHelper

import com.lanlalin.center.entity.NewUserAppealStatusResponse
import com.lanlalin.center.entity.UserNewAppealRequest

import java.util.Locale

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object TempApiService {
    /**
     * Built by createRemoteService on the first method call rather than when the object loads.
     * Later calls reuse the same instance, and lazy's default mode synchronizes that first build
     * across threads.
     */
    private val api: TempRemoteService by lazy { createRemoteService() }

    /**
     * Runs the request and the signature computation off the caller's thread, and withContext
     * hands the result back in the caller's context.
     */
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO

    suspend fun login(loginAccountForm: AccountLoginClientRequest): NetworkResponse<HttpResponse<User>, ErrorResponse>? {
        // Because of the safe call, tempApiTransform runs only on a non-null reply.
        return withContext(dispatcher) {
            api.run {
                // The device id and signature are read fresh on each call. appType is always the
                // literal android, and the package name comes from AppInfo.
                login(
                    loginAccountForm = loginAccountForm,
                    deviceId = DeviceInfo.deviceId,
                    signature = CommonHelper.getSignature(),
                    appType = "android",
                    packageName = AppInfo.packageName
                )
            }?.tempApiTransform()
        }
    }

    /**
     * Unlike login, takes the package name from the passed Context instead of AppInfo.
     */
    suspend fun authToken(context: Context, userId: Long): NetworkResponse<HttpResponse<AuthTokenResponse>, ErrorResponse>? {
        return withContext(dispatcher) {
            api.run {
                authToken(
                    userId = userId,
                    deviceId = DeviceInfo.deviceId,
                    signature = CommonHelper.getSignature(),
                    appType = "android",
                    packageName = context.packageName
                )
            }?.tempApiTransform()
        }
    }

    /**
     * Sends the same device and signature values as login, but identifies the user by touristId
     * and sends no form.
     */
    suspend fun touristLogin(touristId: String): NetworkResponse<HttpResponse<User>, ErrorResponse>? {
        return withContext(dispatcher) {
            api.run {
                touristLogin(
                    deviceId = DeviceInfo.deviceId,
                    signature = CommonHelper.getSignature(),
                    appType = "android",
                    touristId = touristId,
                    packageName = AppInfo.packageName
                )
            }?.tempApiTransform()
        }
    }

    /**
     * Sends no device id or signature, only msg, appType and the package name; msg may be null.
     */
    suspend fun lockRegion(msg: String?): NetworkResponse<HttpResponse<Any>, ErrorResponse>? {
        return withContext(dispatcher) {
            api.run {
                lockRegion(
                    msg = msg,
                    appType = "android",
                    packageName = AppInfo.packageName
                )
            }?.tempApiTransform()
        }
    }

    /**
     * The language argument is forwarded as given, unlike the methods that read Locale.getDefault.
     */
    suspend fun recommendList(msg: String?, language: String): NetworkResponse<HttpResponse<List<String>>, ErrorResponse>? {
        return withContext(dispatcher) {
            api.run {
                recommendList(
                    msg = msg,
                    appLanguage = language,
                    appType = "android",
                    packageName = AppInfo.packageName
                )
            }?.tempApiTransform()
        }
    }

    /**
     * Both account and form may be null and are forwarded unchanged.
     */
    suspend fun renew(account: String?, form: SetPasswordForm?): NetworkResponse<HttpResponse<AuthTokenResponse>, ErrorResponse>? {
        return withContext(dispatcher) {
            api.run {
                renew(
                    deviceId = DeviceInfo.deviceId,
                    signature = CommonHelper.getSignature(),
                    account = account,
                    form = form,
                    appType = "android",
                    packageName = AppInfo.packageName
                )
            }?.tempApiTransform()
        }
    }

    /**
     * The language is the default locale's code at call time, for example en for an English
     * locale, so changing the locale changes the requests that follow.
     */
    suspend fun getUserVerifySettingsInfo(userId: String): NetworkResponse<HttpResponse<UserVerifySettingsInfo>, ErrorResponse>? {
        return withContext(dispatcher) {
            api.run {
                getUserVerifySettingsInfo(
                    userId = userId,
                    language = Locale.getDefault().language
                )
            }?.tempApiTransform()
        }
    }

    /**
     * The Boolean payload is passed through without interpretation here.
     */
    suspend fun accountCheck(account: String, userId: Long, type: String): NetworkResponse<HttpResponse<Boolean>, ErrorResponse>? {
        return withContext(dispatcher) {
            api.run {
                accountCheck(
                    deviceId = DeviceInfo.deviceId,
                    signature = CommonHelper.getSignature(),
                    account = account,
                    userId = userId,
                    type = type
                )
            }?.tempApiTransform()
        }
    }

    /**
     * Takes no arguments; only the current default locale's language is sent.
     */
    suspend fun getRandomNickName(): NetworkResponse<HttpResponse<String>, ErrorResponse>? {
        return withContext(dispatcher) {
            api.run {
                getRandomNickName(language = Locale.getDefault().language)
            }?.tempApiTransform()
        }
    }

    /**
     * Passes the same signature value as the other methods, under the parameter name sign.
     */
    suspend fun verifyCode(uid: Long, code: String): NetworkResponse<HttpResponse<Any>, ErrorResponse>? {
        return withContext(dispatcher) {
            api.run {
                verifyCode(
                    uid = uid,
                    code = code,
                    deviceId = DeviceInfo.deviceId,
                    sign = CommonHelper.getSignature()
                )
            }?.tempApiTransform()
        }
    }

    /**
     * Uses the same uid, device id and sign inputs as verifyCode, but without a code.
     */
    suspend fun getVerifyStatus(uid: Long): NetworkResponse<HttpResponse<ValidateFrozenResponse>, ErrorResponse>? {
        return withContext(dispatcher) {
            api.run {
                getVerifyStatus(
                    uid = uid,
                    deviceId = DeviceInfo.deviceId,
                    sign = CommonHelper.getSignature()
                )
            }?.tempApiTransform()
        }
    }


    /**
     * Sends only the user id, with no device, signature or app values.
     */
    suspend fun getAppealStatus(userId: Long): NetworkResponse<HttpResponse<NewUserAppealStatusResponse>, ErrorResponse>? {
        return withContext(dispatcher) {
            api.run {
                getAppealStatus(userId = userId)
            }?.tempApiTransform()
        }
    }

    /**
     * Forwards the appeal request object unchanged as the request body.
     */
    suspend fun postAppealInfo(data: UserNewAppealRequest): NetworkResponse<HttpResponse<Any>, ErrorResponse>? {
        return withContext(dispatcher) {
            api.run {
                postAppealInfo(data = data)
            }?.tempApiTransform()
        }
    }


}
