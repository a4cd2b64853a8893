/*
 * Sets up Bugly crash reporting at app start, tags reports with the current account's user id,
 * then routes framework log output into Bugly's log.
 */
package cn.quametia.u3dbedwars.starttask

import android.content.Context

import cn.quametia.blockmango.user_bridge.account.AccountInfo
import cn.quametia.u3dbedwars.BuildConfig
import cn.quametia.u3dbedwars.baselibrary.startfaster.AppStartTask
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.framework.power.logger.Logger

import com.tencent.bugly.crashreport.BuglyLog
import com.tencent.bugly.crashreport.CrashReport

class InitBuglyTask(private val applicationContext: Context) : AppStartTask() {

    override fun run() {
        val strategy = CrashReport.UserStrategy(applicationContext)
        //设置bugly进程上报
        strategy.isUploadProcess = true
        //这里进行设置首次上报的延时
        strategy.appReportDelay = 0L
        // The strategy is filled in first because it is handed over here; the debug flag is passed
        // both here and below.
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", BuildConfig.DEBUG, strategy)
        CrashReport.setIsDevelopmentDevice(applicationContext, BuildConfig.DEBUG)
        // The user id is read once, when this task runs.
        CrashReport.setUserId(AccountInfo.userId.toString())

        // Forward framework log output to Bugly
        Power.logger.setLogCallback(object : Logger.LogCallback {
            // Every message is logged at info level, since the callback gets only a tag and text.
            override fun onLog(tag: String, message: String) {
                BuglyLog.i(tag, message)
            }
        })
    }

    /**
     * Asks the start framework to run this task on the main thread.
     */
    override fun isRunOnMainThread(): Boolean {
        return true
    }
}
