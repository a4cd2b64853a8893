/*
 * Passes an expiry message from a domain response to a message dialog: putData saves it in shared
 * storage when the response flags it, and checkDialogShow later reads, clears and shows it once on
 * a live Activity.
 */
package cn.quametia.blockmango.user.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context

import cn.quametia.blockmango.user.http.entity.DomainResponse
import cn.quametia.u3dbedwars.framework.base.dialog.MessageDialog
import cn.quametia.u3dbedwars.framework.power.Power

object ApiKeyExpireTipDialog {
    const val KEY_API_KEY_EXPIRE: String = "key_api_key_expire"
    var dialog: Dialog? = null

    fun checkDialogShow(context: Context) {
        // While a dialog is already showing, the stored message is left in place for a later call.
        if (dialog?.isShowing == true) {
            return
        }
        // The message is cleared before the Activity check, so one read with a finishing or
        // non-Activity context is dropped, not kept for later.
        val msg = getData().also { clearData() }
        if (context !is Activity || context.isFinishing || context.isDestroyed) {
            return
        }
        if (msg.isNotEmpty()) show(context, msg)
    }

    fun putData(response: DomainResponse) {
        if (response.isExpireMessageAction) {
            Power.getSharedStorage()
                .putString(KEY_API_KEY_EXPIRE, response.expireMessage)
        }
    }
    fun getData(): String {
        return Power.getSharedStorage().getString(KEY_API_KEY_EXPIRE, "") ?: ""
    }

    fun clearData() {
        Power.getSharedStorage().putString(KEY_API_KEY_EXPIRE, "")
    }

    private fun show(context: Context, msg: String) {
        dialog =
            MessageDialog.builder(context)
                .setMessage(msg)
                .build()
        dialog?.show()
    }
}
