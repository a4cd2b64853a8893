package cn.quametia.blockmango.user.ui

import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import cn.quametia.blockmango.user.http.HttpCodeUtils
import cn.quametia.u3dbedwars.framework.power.remote.response.ErrorResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import cn.quametia.u3dbedwars.user.R

/**
 * Views and tips of the account pages that are built in code.
 */
internal object AccountForm {

    fun field(context: Context, hint: String, password: Boolean = false) = EditText(context).apply {
        this.hint = hint
        inputType = InputType.TYPE_CLASS_TEXT or if (password) InputType.TYPE_TEXT_VARIATION_PASSWORD else 0
    }

    fun button(context: Context, text: String, onClick: () -> Unit) = Button(context).apply {
        this.text = text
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
}
