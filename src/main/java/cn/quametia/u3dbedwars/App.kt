/*
 * Sets up the process at start. Once BaseApp has kept the application, one server URL fills every
 * address in AppInfo, and the package supplies the app's identity. The service providers are then
 * registered with Power.router, the game service gets its Unity helper, and the start tasks are
 * handed to the dispatcher.
 */
package cn.quametia.u3dbedwars

import cn.jalsatix.u3dbedwars.third_platform.service.ThirdPlatformLoginService
import cn.jalsatix.u3dbedwars.third_platform_bridge.service.IThirdPlatformLoginService
import cn.quametia.blockmango.game.services.GameService
import cn.quametia.blockmango.game_bridge.other.InitUnityHelperCallback
import cn.quametia.blockmango.game_bridge.services.IGameService
import cn.quametia.blockmango.user.service.AccountService
import cn.quametia.blockmango.user_bridge.service.IAccountService
import cn.quametia.u3dbedwars.baselibrary.startfaster.AppStartTaskDispatcher
import cn.quametia.u3dbedwars.framework.base.BaseApp
import cn.quametia.u3dbedwars.framework.entity.AppInfo
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.framework.upperlayer.IUpperLayerService
import cn.quametia.u3dbedwars.framework.utils.CommonHelper
import cn.quametia.u3dbedwars.service.ServiceManager
import cn.quametia.u3dbedwars.service.UpperLayerService
import cn.quametia.u3dbedwars.starttask.InitBuglyTask

import java.util.Locale

/**
 * The Application: points AppInfo at the server setting (system property server.url, else the
 * server_url string), registers the providers and runs the start tasks.
 */
class App : BaseApp() {

    override fun onCreate() {
        // Runs first so that BaseApp.app and appContext are set before the rest of startup.
        super.onCreate()
        // A server.url system property overrides the built-in string; primary, backup, fixed and
        // temp addresses all get this one value.
        val serverUrl = System.getProperty("server.url") ?: getString(R.string.server_url)
        AppInfo.baseUrl = serverUrl
        AppInfo.backupBaseUrl = serverUrl
        AppInfo.fixedUrl = serverUrl
        AppInfo.fixedUrlBackup = serverUrl
        AppInfo.tempUrl = serverUrl
        AppInfo.tempBackupUrl = serverUrl
        AppInfo.shushuServiceUrl = serverUrl
        AppInfo.apiKey = getString(R.string.api_key)
        AppInfo.apkSign = CommonHelper.getSignature()

        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        AppInfo.packageName = packageName
        // versionName can be null, in which case an empty string is stored.
        AppInfo.appVersion = packageInfo.versionName ?: ""
        AppInfo.appVersionCode = packageInfo.versionCode
        AppInfo.userLanguage = Locale.getDefault().language

        Power.router.register(IGameService::class.java, GameService())
        Power.router.register(IUpperLayerService::class.java, UpperLayerService())
        Power.router.register(IAccountService::class.java, AccountService())
        // ThirdPlatformLoginUseCase finds this provider through Power.router.navigation; if it is
        // absent, that class's login and result forwarding do nothing.
        Power.router.register(IThirdPlatformLoginService::class.java, ThirdPlatformLoginService())
        // The ?. skips the helper when no game service is available; strings the helper reports
        // through onSetStringForKey are saved in Power's shared storage.
        ServiceManager.gameService?.initUnityHelper(CommonHelper.getAndroidId(this), object : InitUnityHelperCallback {
            override fun onSetStringForKey(key: String, value: String) = Power.getSharedStorage().putString(key, value)
        })

        // The dispatcher runs the task inline or on the io pool, as its isRunOnMainThread says.
        AppStartTaskDispatcher.start(InitBuglyTask(this))
    }
}
