package cn.quametia.u3dbedwars.framework.power.dialog

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.annotation.StringRes

import cn.quametia.u3dbedwars.framework.base.BaseApp

/**
 * Toasts of [cn.quametia.u3dbedwars.framework.power.Power.dialog], shown on the main thread
 * with the application context; nothing is shown before the application has started.
 */
class DialogService {

    fun showToast(msg: String) = show { Toast.makeText(it, msg, Toast.LENGTH_SHORT) }

    fun showToast(@StringRes resId: Int) = show { Toast.makeText(it, resId, Toast.LENGTH_SHORT) }

    fun showLongToast(@StringRes resId: Int) = show { Toast.makeText(it, resId, Toast.LENGTH_LONG) }

    private fun show(make: (Context) -> Toast) {
        val context = BaseApp.appContext ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            make(context).show()
        } else {
            Handler(Looper.getMainLooper()).post { make(context).show() }
        }
    }
}
