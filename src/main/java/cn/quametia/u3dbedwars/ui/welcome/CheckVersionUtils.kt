/*
 * Decides at startup whether the app must or may update, shows the matching dialog, and then goes
 * on with startup through the next callback. handleAppVersionInfo works out the forced flag from
 * the server config and passes it to normalUpdate. normalUpdate checks the new version code and
 * Google Play services before showDialog builds either a forced message dialog or a cancellable
 * alert. Paths that go on post next to the main thread through callNext. Once an update is both
 * needed and forced, next is not called at all.
 */
package cn.quametia.u3dbedwars.ui.welcome

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import cn.quametia.u3dbedwars.BuildConfig
import cn.quametia.u3dbedwars.R
import cn.quametia.u3dbedwars.framework.base.BaseApp
import cn.quametia.u3dbedwars.framework.base.dialog.AlertDialog
import cn.quametia.u3dbedwars.framework.base.dialog.FullScreenDialog
import cn.quametia.u3dbedwars.framework.base.dialog.MessageDialog
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.http.entity.LatestVersion

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.quametia.blockmango.report_bridge.manager.ReportServiceManager

/**
 * WelcomeFragment 版本管理类
 */
object CheckVersionUtils {

    fun handleAppVersionInfo(act: Activity, configVersion: LatestVersion, next: () -> Unit) {

        val app = BaseApp.app

        // && binds tighter than ||, so the update is forced when the code is below
        // smallerThanVersion, or lies in the range from forceUpdateMinVersionCode up to but not
        // including forceUpdateMaxVersionCode, or the version name is listed. For example, code 50
        // with smallerThanVersion 40, min 45 and max 60 is forced by the range.
        try {
            //当前版本号小于server控制的最小版本号
            val isForceUpdate = BuildConfig.VERSION_CODE < configVersion.smallerThanVersion
                    //当前版本号 >= server下发的强制更新最小版本号
                    || BuildConfig.VERSION_CODE >= configVersion.forceUpdateMinVersionCode
                    //当前版本号 < server下发的强制更新最大版本号
                    && BuildConfig.VERSION_CODE < configVersion.forceUpdateMaxVersionCode
                    //判断当前的versionName是否在强制更新versionName里
                    //配置内的版本弹框后不能点击取消
                    || configVersion.needTobeForceUpdateVersions?.contains(
                (app?.packageManager?.getPackageInfo(app.packageName ?: "", 0)?.versionName
                    ?: "")
            ) == true

            normalUpdate(act, configVersion, isForceUpdate, next)

        } catch (e: PackageManager.NameNotFoundException) {
            // getPackageInfo throws NameNotFoundException for an unknown package; startup then
            // goes on with no update check at all.
            e.printStackTrace()
            callNext(next)
        }
    }

    // 正常流程的自定义更新
    private fun normalUpdate(
        act: Activity,
        newVersion: LatestVersion,
        isForceUpdate: Boolean,
        next: () -> Unit
    ) {
        //普通更新流程
        if (isNeedUpdate(newVersion)) {
            // Without Google Play services no store dialog is shown. A forced update only shows a
            // toast and leaves next uncalled, so startup stops there, while an optional one just
            // goes on.
            if (isHasGoogleService()) {
                showDialog(act, newVersion, isForceUpdate, next)
            } else {
                if (isForceUpdate) {
                    Power.dialog.showLongToast(R.string.app_system_install_google_play_tips)
                } else {
                    callNext(next)
                }
            }
        } else {
            callNext(next)
        }
    }

    fun callNext(next: () -> Unit) {
        // next is posted to the main thread rather than called directly, so callers may be on any
        // thread.
        Power.threadPool.postMainThread { next.invoke() }
    }

    private fun showDialog(
        act: Activity,
        newVersion: LatestVersion,
        isForceUpdate: Boolean,
        next: () -> Unit
    ) {

        // The whole dialog setup is posted to the main thread, since dialogs have to be created
        // and shown there.
        Power.threadPool.postMainThread {

            // 跳转到应用商店的应用详情页
            val confirmFun: () -> Unit = {
                try {
                    // If no app handles the market URI, the exception is only logged and the
                    // dialog stays open.
                    act.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${act.packageName}"))
                    )
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
            // Cancel closes the dialog, and its dismiss listener goes on with startup.
            lateinit var updateDialog: FullScreenDialog
            // cancelFun reads updateDialog only when it is clicked, which is after the assignment
            // below, so the lateinit is set by then.
            val cancelFun: () -> Unit = { updateDialog.dismiss() }

            // 获取提示弹窗
            updateDialog = getUpdateDialog(
                act,
                isForceUpdate,
                newVersion,
                confirmFun,
                cancelFun
            )
            // A forced update does not go on with startup when its dialog is dismissed.
            updateDialog.setOnDismissListener {
                if (!isForceUpdate) {
                    callNext(next)
                }
            }
            // Back cannot close a forced dialog; a touch outside closes neither kind.
            updateDialog.setCancelable(!isForceUpdate)
            updateDialog.setCanceledOnTouchOutside(false)
            updateDialog.show()

            ReportServiceManager.report("check_system_app_update_dialog_display")
        }
    }


    /**
     * 获取版本更新提示
     */
    private fun getUpdateDialog(
        act: Activity,
        isForceUpdate: Boolean,
        newVersion: LatestVersion,
        confirmClick: () -> Unit,
        cancelClick: () -> Unit
    ): FullScreenDialog {
        // The forced dialog has only a confirm action; the optional one adds a cancel button that
        // runs cancelClick.
        return if (isForceUpdate) {
            MessageDialog.builder(act)
                .setTitle(R.string.app_system_update_title)
                .setMessage(newVersion.getContent(true) ?: "")
                .setAutoDismiss(false)
                .setOnConfirmListener { confirmClick.invoke() }
                .build()
        } else {
            AlertDialog.builder(act)
                .setTitle(R.string.app_system_update_title)
                .setMessage(newVersion.getContent(true) ?: "")
                .setCancelBtnText(Power.res.getString(R.string.common_cancel))
                .setAutoDismiss(false)
                .setOnConfirmListener { confirmClick.invoke() }
                .setOnCancelListener { cancelClick.invoke() }
                .build()
        }
    }

    /**
     * 是否需要系统版本更新
     */
    private fun isNeedUpdate(version: LatestVersion?): Boolean {
        // A newVersionCode of 0 never triggers an update. Otherwise the code must be strictly
        // greater than the app's own version code.
        return if (version == null) {
            false
        } else version.newVersionCode != 0 && BuildConfig.VERSION_CODE < version.newVersionCode
    }


    /**
     * 是否有谷歌服务的设备
     */
    private fun isHasGoogleService(): Boolean {
        return try {
            // A missing app instance, or any exception from the availability check, counts as
            // having no Google services.
            BaseApp.app != null && GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(BaseApp.app!!) == ConnectionResult.SUCCESS
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

}
