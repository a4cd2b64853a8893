/*
 * Google sign-in, reported with login type bedwar-google; its activity results are forwarded to
 * the login service with platform code 101.
 */
package cn.quametia.blockmango.user.ui.login.usecase.third

import android.app.Activity
import cn.jalsatix.u3dbedwars.third_platform_bridge.service.IThirdPlatformLoginService
import cn.jalsatix.u3dbedwars.third_platform_bridge.service.ThirdPlatformLoginResultListener

class GoogleLoginUseCase : ThirdPlatformLoginUseCase("bedwar-google", 101) {
    override fun call(service: IThirdPlatformLoginService, activity: Activity, listener: ThirdPlatformLoginResultListener) {
        service.callGoogleLogin(activity, listener)
    }
}
