package cn.quametia.blockmango.user.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.annotation.StringRes
import cn.quametia.blockmango.user.ServiceHolder
import cn.quametia.blockmango.user.event.CloseLoginPageEvent
import cn.quametia.blockmango.user.http.HttpCodeUtils
import cn.quametia.blockmango.user.ui.login.usecase.LoginResult
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.framework.power.remote.response.ErrorResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import cn.quametia.u3dbedwars.user.R

/**
 * Views and tips of the account pages that are built in code.
 */
internal object AccountForm {

    fun field(context: Context, @StringRes hint: Int, password: Boolean = false) = EditText(context).apply {
        setHint(hint)
        inputType = InputType.TYPE_CLASS_TEXT or if (password) InputType.TYPE_TEXT_VARIATION_PASSWORD else 0
    }

    fun button(context: Context, @StringRes text: Int, onClick: () -> Unit) = Button(context).apply {
        setText(text)
        setOnClickListener { onClick() }
    }

    fun column(context: Context, vararg views: View) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        views.forEach { addView(it) }
    }

    /**
     * The login page's tip for a password that it would refuse, or null.
     */
    fun passwordTip(context: Context, password: String): String? = when {
        password.isEmpty() -> context.getString(R.string.user_password_empty)
        password.length < 6 -> context.getString(R.string.user_password_less_6)
        else -> null
    }

    /**
     * The tip for a failed call, as the login page shows it: the text for the server's code; other
     * failures are toasted.
     */
    fun errorTip(context: Context, response: NetworkResponse<Any, ErrorResponse>?): String {
        if (response is NetworkResponse.ApiError) return HttpCodeUtils.getErrorTextOrToast(context, response.body.code)
        HttpCodeUtils.handleResponse(response)
        return ""
    }

    /**
     * Ends a page's login as the login page does: a user without a role gets one, any other
     * success closes the login pages, and [activity] finishes. The tip for a failed login, else "".
     */
    fun endLogin(activity: Activity, result: LoginResult): String {
        when (result) {
            is LoginResult.Error -> return errorTip(activity, result.data)
            is LoginResult.ForceLogin -> ServiceHolder.accountService?.forceMakeRole(activity)
            else -> Power.eventbus.postEvent(CloseLoginPageEvent())
        }
        activity.finish()
        return ""
    }
}
