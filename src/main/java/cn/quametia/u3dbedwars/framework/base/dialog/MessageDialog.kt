/*
 * Builds a one-button card dialog. The Builder collects the title, message, auto-dismiss flag and
 * a confirm callback, and build lays them out through setCardContent under the common confirm
 * label.
 */
package cn.quametia.u3dbedwars.framework.base.dialog

import android.content.Context

import androidx.annotation.StringRes

import cn.quametia.u3dbedwars.R

/**
 * A message with one confirm button.
 */
class MessageDialog private constructor(context: Context) : FullScreenDialog(context) {

    class Builder(private val context: Context) {
        private var title: String? = null
        private var message = ""
        private var autoDismiss = true
        /**
         * Unlike AlertDialog's listener, this one gets no dialog, so it needs its own reference to
         * close one left open.
         */
        private var onConfirm: (() -> Unit)? = null

        fun setTitle(@StringRes resId: Int) = apply { title = context.getString(resId) }

        fun setMessage(msg: String) = apply { message = msg }

        fun setMessage(@StringRes resId: Int) = apply { message = context.getString(resId) }

        /**
         * Whether the confirm button also closes the dialog (it does unless set to false).
         */
        fun setAutoDismiss(autoDismiss: Boolean) = apply { this.autoDismiss = autoDismiss }

        fun setOnConfirmListener(listener: () -> Unit) = apply { onConfirm = listener }

        fun build(): MessageDialog = MessageDialog(context).apply {
            setCardContent(title, message, listOf(context.getString(R.string.common_confirm) to {
                // The dialog is dismissed before the callback runs; both values are read from the
                // builder at click time.
                if (autoDismiss) dismiss()
                onConfirm?.invoke()
                Unit
            }))
        }
    }

    companion object {
        @JvmStatic
        fun builder(context: Context) = Builder(context)
    }
}
