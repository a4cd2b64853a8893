/*
 * Shows a centred, fixed-width form over a dimmed backdrop, with user-id, email and description
 * fields and buttons to check an appeal's status, send an appeal or close. Both request buttons go
 * through showTip. It reads the user id, runs the call in the activity's lifecycleScope and writes
 * the returned string into the tip view. The context must be a LifecycleOwner, or construction
 * throws.
 */
package cn.quametia.blockmango.user.ui.dialog

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cn.quametia.blockmango.user.http.TempApiService
import cn.quametia.blockmango.user.ui.AccountForm
import cn.quametia.blockmango.user_bridge.account.AccountInfo
import cn.quametia.u3dbedwars.framework.base.dialog.FullScreenDialog
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import cn.quametia.u3dbedwars.user.R
import com.lanlalin.center.entity.UserNewAppealRequest
import kotlinx.coroutines.launch

/**
 * The find-password dialog: a user who can't log in sends an appeal (user id, a contact email and
 * what happened) and sees whether an appeal of theirs is waiting. [context] is the showing activity.
 */
class ProfileManagerDialog(context: Context) : FullScreenDialog(context) {

    private val userId = AccountForm.field(context, R.string.user_appeal_user_id).apply {
        inputType = InputType.TYPE_CLASS_NUMBER
        // Prefills the current login uid; 0 counts as no login and leaves the field empty.
        AccountInfo.getCurrentLoginUid().takeIf { it != 0L }?.let { setText(it.toString()) }
    }
    private val email = AccountForm.field(context, R.string.user_appeal_email)
    private val content = AccountForm.field(context, R.string.user_appeal_content)
    private val tip = TextView(context)
    /**
     * A context that is not a LifecycleOwner throws ClassCastException here. The scope belongs to
     * the activity, so requests outlive a dismissed dialog but not the activity.
     */
    private val scope = (context as LifecycleOwner).lifecycleScope

    init {
        // 360dp in pixels: at a density of 2.0 the form is 720 px wide.
        val width = (360 * context.resources.displayMetrics.density).toInt()
        setContentView(FrameLayout(context).apply {
            // Semi-transparent black behind the form, in ARGB with alpha 0x99.
            setBackgroundColor(0x99000000.toInt())
            addView(AccountForm.column(context, userId, email, content, tip,
                AccountForm.button(context, R.string.user_appeal_status) { showTip { status(it) } },
                AccountForm.button(context, R.string.user_appeal_send) { showTip { submit(it) } },
                AccountForm.button(context, R.string.common_close) { dismiss() }),
                FrameLayout.LayoutParams(width, WRAP_CONTENT, Gravity.CENTER))
        })
    }

    private fun showTip(call: suspend (Long) -> String) {
        // An empty or non-numeric id, such as "12a", shows the enter-id tip and sends nothing.
        val uid = userId.text.toString().toLongOrNull() ?: return run { tip.setText(R.string.user_appeal_enter_user_id) }
        scope.launch { tip.text = call(uid) }
    }

    private suspend fun status(uid: Long): String {
        val response = TempApiService.getAppealStatus(uid)
        val data = (response as? NetworkResponse.Success)?.body?.data ?: return AccountForm.errorTip(context, response)
        // Only status 1 gives the waiting text; any other value gives the none text.
        return context.getString(if (data.status == 1) R.string.user_appeal_waiting else R.string.user_appeal_none)
    }

    private suspend fun submit(uid: Long): String {
        // Email and content are sent unchecked, even when empty; only the user id is checked, in
        // showTip.
        val response = TempApiService.postAppealInfo(UserNewAppealRequest(uid, email.text.toString(), content.text.toString()))
        if (response !is NetworkResponse.Success) return AccountForm.errorTip(context, response)
        return context.getString(R.string.user_appeal_sent)
    }
}
