/*
 * Starts one third-party sign-in and takes the activity results it needs, reporting through an
 * IThirdPartyLoginListener.
 */
package cn.quametia.blockmango.user.ui.login.usecase

import android.app.Activity
import android.content.Intent

interface IThirdPartyLoginUseCase {
    fun login(activity: Activity, listener: IThirdPartyLoginListener)

    fun onResultHandler(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity, listener: IThirdPartyLoginListener)
}
