package cn.jalsatix.u3dbedwars.third_platform_bridge.service

import android.app.Activity
import android.content.Intent
import com.alibaba.android.arouter.facade.template.IProvider

/**
 * Third-party sign-in provider, found through Power.router. Results of the calls reach the
 * listener; Google and Facebook need their activity result through handleActivityResult.
 */
interface IThirdPlatformLoginService : IProvider {
    fun callFacebookLogin(activity: Activity, listener: ThirdPlatformLoginResultListener)

    fun callGoogleLogin(activity: Activity, listener: ThirdPlatformLoginResultListener)

    fun callTwitterLogin(activity: Activity, listener: ThirdPlatformLoginResultListener)

    fun handleActivityResult(requestCode: Int, resultCode: Int, intentData: Intent, thirdPlatformType: Int)
}
