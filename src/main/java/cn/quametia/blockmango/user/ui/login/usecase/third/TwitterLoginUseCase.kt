/*
 * Twitter sign-in, reported with login type bedwar-twitter; its platform type is null, so
 * onResultHandler forwards no activity results.
 */
package cn.quametia.blockmango.user.ui.login.usecase.third

import android.app.Activity
import cn.jalsatix.u3dbedwars.third_platform_bridge.service.IThirdPlatformLoginService
import cn.jalsatix.u3dbedwars.third_platform_bridge.service.ThirdPlatformLoginResultListener

class TwitterLoginUseCase : ThirdPlatformLoginUseCase("bedwar-twitter", null) {
    override fun call(service: IThirdPlatformLoginService, activity: Activity, listener: ThirdPlatformLoginResultListener) {
        service.callTwitterLogin(activity, listener)
    }
}
