/*
 * Holds the welcome screen's bound state and runs its startup sequence. start asks the game
 * service for engine and resource versions to fill versionInfo. It then registers five tasks, each
 * with its own progress range, with the shared InitProgressTaskManager and starts them. When they
 * finish, the fragment's onInitFinished is called. release hands cleanup to the same manager.
 */
package cn.quametia.u3dbedwars.ui.welcome

import android.app.Application
import android.os.Bundle

import androidx.databinding.ObservableField

import cn.quametia.blockmango.game_bridge.other.GetGameInfoCallback
import cn.quametia.u3dbedwars.BuildConfig
import cn.quametia.u3dbedwars.framework.base.mvvm.vm.BaseViewModel
import cn.quametia.u3dbedwars.framework.utils.FileUtils
import cn.quametia.u3dbedwars.service.ServiceManager
import cn.quametia.u3dbedwars.ui.welcome.task.CheckAppVersionTask
import cn.quametia.u3dbedwars.ui.welcome.task.CheckAuthTokenTask
import cn.quametia.u3dbedwars.ui.welcome.task.CheckGameResVersionTask
import cn.quametia.u3dbedwars.ui.welcome.task.GetGoogleAAIDTask
import cn.quametia.u3dbedwars.ui.welcome.task.GetSystemNoticeTask
import cn.quametia.u3dbedwars.ui.welcome.task.InitProgressTaskManager

class WelcomeFragmentViewModel(app: Application, bundle: Bundle?) :
    BaseViewModel(app, bundle) {

    val status by lazy { ObservableField<String>() }

    /**
     * 签名
     */
    val signature by lazy { ObservableField<String>() }
    val timestamp by lazy { ObservableField<Long>() }

    /**
     * 版本信息
     */
    val versionInfo by lazy { ObservableField<String>() }

    val localBgUrl = ObservableField<String>("")

    init {
        // A missing background path is stored as an empty string, so the field starts with a
        // non-null value.
        localBgUrl.set(FileUtils.getGameBGResFilePath() ?: "")
    }

    fun start(welcomeFragment: WelcomeFragment) {
        ServiceManager.gameService?.getGameInfo(object : GetGameInfoCallback {
            override fun callback(
                gameId: String,
                engineVersion: Long,
                resVersion: String,
                resVersionLong: Long,
                isSuccess: Boolean,
                msg: String
            ) {
                // This runs whatever isSuccess is. With version name 1.1.13, engineVersion 5 and
                // resVersionLong 300 it gives "Android_1.1.13_Eng_5_Res_300".
                versionInfo.set(
                    "Android_${BuildConfig.VERSION_NAME}_" +
                            "Eng_$engineVersion" +
                            "_Res_$resVersionLong"
                )
            }
        })

        // 所有初始化任务完成后的回调
        InitProgressTaskManager.init { welcomeFragment.onInitFinished(this) }
        // The start and end numbers split progress from 0 to 100 into consecutive ranges, and the
        // resource check owns 31 to 100. Tasks are added after init has set the completion
        // callback and before start.
        InitProgressTaskManager.addTask(GetGoogleAAIDTask(welcomeFragment, 0, 5))
        InitProgressTaskManager.addTask(GetSystemNoticeTask(welcomeFragment, 6, 10))
        InitProgressTaskManager.addTask(CheckAppVersionTask(welcomeFragment, 11, 20))
        InitProgressTaskManager.addTask(CheckAuthTokenTask(welcomeFragment, 21, 30))
        // The ObservableField objects themselves are passed, not their current values, so this
        // task and the ViewModel share them.
        InitProgressTaskManager.addTask(
            CheckGameResVersionTask(
                welcomeFragment, 31, 100,
                signature,
                timestamp
            )
        )
        InitProgressTaskManager.start()
    }

    /**
     * Cleanup goes through the same shared manager that start configured.
     */
    fun release() {
        InitProgressTaskManager.release()
    }
}
