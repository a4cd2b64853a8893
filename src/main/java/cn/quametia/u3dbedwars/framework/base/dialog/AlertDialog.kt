/*
 * Builds a two-button card dialog. The Builder collects the title, message, cancel text,
 * auto-dismiss flag and the two callbacks. build lays them out through setCardContent, with cancel
 * before confirm.
 */
package cn.quametia.u3dbedwars.framework.base.dialog

import android.content.Context

import androidx.annotation.StringRes

import cn.quametia.u3dbedwars.R

/**
 * A message with a cancel and a confirm button.
 */
class AlertDialog private constructor(context: Context) : FullScreenDialog(context) {

    /**
     * Receives the dialog itself, so it can close the dialog when auto-dismiss is off.
     */
    fun interface OnConfirmListener {
        fun onConfirm(dialog: AlertDialog)
    }

    class Builder(private val context: Context) {
        private var title: String? = null
        private var message = ""
        /**
         * Defaults to the common cancel string; the confirm label is always the common confirm
         * string.
         */
        private var cancelText = context.getString(R.string.common_cancel)
        private var autoDismiss = true
        private var onConfirm: OnConfirmListener? = null
        private var onCancel: (() -> Unit)? = null

        fun setTitle(@StringRes resId: Int) = apply { title = context.getString(resId) }

        fun setMessage(msg: String) = apply { message = msg }

        fun setMessage(@StringRes resId: Int) = apply { message = context.getString(resId) }

        fun setCancelBtnText(text: String) = apply { cancelText = text }

        /**
         * Whether a button click also closes the dialog (it does unless set to false).
         */
        fun setAutoDismiss(autoDismiss: Boolean) = apply { this.autoDismiss = autoDismiss }

        fun setOnConfirmListener(listener: OnConfirmListener) = apply { onConfirm = listener }

        fun setOnCancelListener(listener: () -> Unit) = apply { onCancel = listener }

        /**
         * The click lambdas read autoDismiss and the callbacks from the builder when clicked, so
         * setters called after build still take effect.
         */
        fun build(): AlertDialog = AlertDialog(context).apply {
            setCardContent(title, message, listOf(
                cancelText to {
                    // The dialog is dismissed before the cancel callback runs.
                    if (autoDismiss) dismiss()
                    onCancel?.invoke()
                    // The trailing Unit keeps each lambda's result Unit rather than the Unit? of
                    // the ?. call.
                    Unit
                },
                context.getString(R.string.common_confirm) to {
                    if (autoDismiss) dismiss()
                    onConfirm?.onConfirm(this)
                    Unit
                }
            ))
        }
    }

    companion object {
        /**
         * Lets Java callers call AlertDialog.builder(context) statically; it is the same as
         * Builder(context).
         */
        @JvmStatic
        fun builder(context: Context) = Builder(context)
    }
}
