/*
 * Hosts the app's fragment stack as a landscape, full-screen activity, with the welcome screen as
 * its first fragment. Before creation it hides the title and system bars, reports the logo view,
 * and subscribes to network-error and API-key-expiry events. The keep-screen-on flag is held only
 * between resume and pause.
 */
package cn.quametia.u3dbedwars.ui

import android.content.pm.ActivityInfo
import android.view.Window
import android.view.WindowManager

import androidx.viewbinding.ViewBinding

import cn.quametia.blockmango.user.storage.LoginStorage
import cn.quametia.blockmango.user.ui.dialog.ApiKeyExpireTipDialog
import cn.quametia.u3dbedwars.framework.base.mvvm.vm.BaseViewModel
import cn.quametia.u3dbedwars.framework.event.NetworkErrorEvent
import cn.quametia.u3dbedwars.framework.fragmentstack.BaseStackFragmentActivity
import cn.quametia.u3dbedwars.framework.fragmentstack.BaseStackMvvmFragment
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.ui.welcome.WelcomeFragment

import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.quametia.blockmango.report_bridge.manager.ReportServiceManager

class MainActivity : BaseStackFragmentActivity() {

    override fun onActivityPreCreate() {
        super.onActivityPreCreate()

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // The window feature is requested in the pre-create hook because Android accepts feature
        // requests only before content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()

        ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_BAR).init()

        ReportServiceManager.report("ubw_show_logo")

        // Each network error event goes to error reporting with its URL, code and message; a null
        // event is skipped by the safe call.
        Power.eventbus.register(this, NetworkErrorEvent::class.java) {
            it?.apply {
                ReportServiceManager.reportError("common_network_error", mutableMapOf("url" to it.url), it.errorCode, it.errorMsg)
            }

        }
        // APIKEY 过期时弹出提示
        Power.eventbus.register(this, LoginStorage.API_KEY_CHECK_EXPIRE) {
            ApiKeyExpireTipDialog.checkDialogShow(this@MainActivity)
        }
    }

    override fun onActivityResume() {
        super.onActivityResume()
        // Added on each resume and cleared on pause, so the screen stays awake only while this
        // activity is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onActivityPause() {
        super.onActivityPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun getRootFragment(): BaseStackMvvmFragment<out ViewBinding, out BaseViewModel> {
        return WelcomeFragment.newInstance()
    }

}
