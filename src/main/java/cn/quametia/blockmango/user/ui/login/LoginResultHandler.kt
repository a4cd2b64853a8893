package cn.quametia.blockmango.user.ui.login

import android.app.Activity

import cn.quametia.blockmango.user.http.HttpCodeUtils
import cn.quametia.blockmango.user.ui.dialog.CodeVerifyDialog
import cn.quametia.u3dbedwars.framework.power.remote.response.ErrorResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse

import com.google.gson.Gson

object LoginResultHandler {
    /**
     * A login that the server holds for a captcha opens the captcha dialog, and onPositive runs once
     * the code is verified; any other failure goes to onFailed with the server's code and message
     * (-1 and "" when there are none).
     */
    fun handleResponse(
        activity: Activity,
        response: NetworkResponse<Any, ErrorResponse>?,
        onPositive: () -> Unit,
        onFailed: (Int, String) -> Unit
    ) {
        val error = (response as? NetworkResponse.ApiError)?.body
        if (error?.code == HttpCodeUtils.CODE_CAPTCHA_REQUIRED) {
            CodeVerifyDialog.create(activity, Gson().toJson(error.data), onPositive).show()
        } else {
            onFailed(error?.code ?: -1, error?.message ?: "")
        }
    }
}
