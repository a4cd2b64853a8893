package cn.quametia.blockmango.user.ui.dialog

import android.content.Context
import android.view.LayoutInflater

import androidx.appcompat.app.AppCompatActivity

import cn.quametia.blockmango.user.http.HttpCodeUtils
import cn.quametia.blockmango.user.http.TempApiService
import cn.quametia.blockmango.user.http.entity.VerifyHostInfo
import cn.quametia.u3dbedwars.framework.base.BaseApp
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import cn.quametia.u3dbedwars.framework.utils.CommonHelper
import cn.quametia.u3dbedwars.user.databinding.UserDialogCodeVerifyBinding

/** The app's signature, sent as bmg-sign. */
internal fun createSign(): String = CommonHelper.getSignature()

/** The device id, sent as bmg-device-id. */
internal fun createAndroidId(): String? = CommonHelper.getAndroidId(BaseApp.appContext)

internal fun createBinding(context: Context) = UserDialogCodeVerifyBinding.inflate(LayoutInflater.from(context))

/**
 * Sends the typed code. A right code closes the dialog and goes on; a wrong one shows the server's
 * tip and a new image; once the server has frozen the user, the frozen status is shown instead.
 */
internal suspend fun verifyCode(verifyHostInfo: VerifyHostInfo, dialog: CodeVerifyDialog, activity: AppCompatActivity) {
    val response = TempApiService.verifyCode(verifyHostInfo.userId, dialog.code)
    if (response is NetworkResponse.Success) {
        dialog.dismiss()
        dialog.onVerifySuccess?.invoke()
    } else if (response !is NetworkResponse.ApiError) {
        HttpCodeUtils.handleResponse(response)
    } else if (response.body.code == HttpCodeUtils.CODE_CAPTCHA_FROZEN) {
        dialog.showFailed(activity)
    } else {
        dialog.errorTip.set(HttpCodeUtils.getErrorTextOrToast(activity, response.body.code))
        // The image URL is the same each time; clearing it first makes the image load again.
        dialog.codeUrl.set("")
        dialog.getUrlPic()
    }
}
