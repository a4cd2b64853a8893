package cn.quametia.blockmango.user.http

import android.content.Context

import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.framework.power.remote.response.ErrorResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import cn.quametia.u3dbedwars.user.R

/**
 * The account server's error codes and the tips the user sees for them.
 */
object HttpCodeUtils {
    const val CODE_CAPTCHA_REQUIRED = 1017
    const val CODE_CAPTCHA_FROZEN = 1018

    private val tips = mapOf(
        1001 to R.string.user_error_account_not_found,
        1003 to R.string.user_error_wrong_password,
        1005 to R.string.user_error_wrong_code,
        CODE_CAPTCHA_REQUIRED to R.string.user_error_captcha_required,
        CODE_CAPTCHA_FROZEN to R.string.user_error_captcha_frozen
    )

    /**
     * The tip for a known code; any other code is toasted with its number, and the tip is empty.
     */
    fun getErrorTextOrToast(context: Context, code: Int): String {
        tips[code]?.let { return context.getString(it) }
        Power.dialog.showToast(context.getString(R.string.user_error_code, code))
        return ""
    }

    /**
     * Toasts a failure that has no server code.
     */
    fun handleResponse(response: NetworkResponse<Any, ErrorResponse>?) {
        Power.dialog.showToast(
            if (response is NetworkResponse.NetworkError) R.string.user_network_error else R.string.user_unknown_error)
    }
}
