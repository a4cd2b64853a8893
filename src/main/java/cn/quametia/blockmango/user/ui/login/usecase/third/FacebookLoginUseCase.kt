/*
 * Facebook sign-in, reported with login type bedwar-facebook; its activity results are forwarded
 * to the login service with platform code 201.
 */
package cn.quametia.blockmango.user.ui.login.usecase.third

import android.app.Activity
import cn.jalsatix.u3dbedwars.third_platform_bridge.service.IThirdPlatformLoginService
import cn.jalsatix.u3dbedwars.third_platform_bridge.service.ThirdPlatformLoginResultListener

class FacebookLoginUseCase : ThirdPlatformLoginUseCase("bedwar-facebook", 201) {
    override fun call(service: IThirdPlatformLoginService, activity: Activity, listener: ThirdPlatformLoginResultListener) {
        service.callFacebookLogin(activity, listener)
    }
}
