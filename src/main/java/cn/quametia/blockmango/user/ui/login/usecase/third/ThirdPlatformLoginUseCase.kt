package cn.quametia.blockmango.user.ui.login.usecase.third

import android.app.Activity
import android.content.Intent
import cn.jalsatix.u3dbedwars.third_platform_bridge.service.IThirdPlatformLoginService
import cn.jalsatix.u3dbedwars.third_platform_bridge.service.ThirdPlatformLoginResultListener
import cn.quametia.blockmango.user.ui.login.usecase.IThirdPartyLoginListener
import cn.quametia.blockmango.user.ui.login.usecase.IThirdPartyLoginUseCase
import cn.quametia.u3dbedwars.framework.power.Power

/**
 * Runs one platform's sign-in on the registered IThirdPlatformLoginService and hands its result
 * to the login page: a success with [loginType], a failure as a toast, then the page closes.
 * [platformType] is the code its activity result is forwarded with; null forwards nothing.
 */
abstract class ThirdPlatformLoginUseCase(
    private val loginType: String,
    private val platformType: Int?
) : IThirdPartyLoginUseCase {

    private val service: IThirdPlatformLoginService?
        get() = Power.router.navigation(IThirdPlatformLoginService::class.java)

    protected abstract fun call(service: IThirdPlatformLoginService, activity: Activity, listener: ThirdPlatformLoginResultListener)

    override fun login(activity: Activity, listener: IThirdPartyLoginListener) {
        service?.let {
            call(it, activity, object : ThirdPlatformLoginResultListener {
                override fun loginSuccess(userId: String, name: String, token: String, type: Int) {
                    listener.loginSuccessful(userId, name, token, loginType, "")
                }

                override fun loginFailed(code: Int, msg: String, type: Int) {
                    Power.dialog.showToast(msg)
                    listener.loginFailure()
                    listener.closeActivity()
                }
            })
        }
    }

    override fun onResultHandler(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity, listener: IThirdPartyLoginListener) {
        if (data != null && platformType != null) {
            service?.handleActivityResult(requestCode, resultCode, data, platformType)
        }
    }
}
