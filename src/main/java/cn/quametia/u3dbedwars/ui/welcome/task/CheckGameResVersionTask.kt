package cn.quametia.u3dbedwars.ui.welcome.task

import androidx.databinding.ObservableField

import cn.quametia.u3dbedwars.framework.base.BaseActivity
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.service.ServiceManager
import cn.quametia.u3dbedwars.ui.welcome.WelcomeFragment

/**
 * Asks for the latest game resource version; its version and upgrade time become the signature
 * and timestamp that the game is started with. A failed check goes on without them.
 */
class CheckGameResVersionTask(
    fragment: WelcomeFragment,
    progressStart: Int,
    progressEnd: Int,
    private val signature: ObservableField<String>,
    private val timestamp: ObservableField<Long>
) : InitProgressTask(fragment, progressStart, progressEnd) {

    override fun run() {
        val service = ServiceManager.gameService
        val activity = fragment.activity as? BaseActivity
        if (service == null || activity == null) {
            finish()
            return
        }
        service.checkGameResUpdate(activity, { needUpdate, version, id, _, _, upgradeTime, _ ->
            Power.logger.i("CheckGameResVersionTask", "res $version ($id), needUpdate=$needUpdate")
            signature.set(version)
            timestamp.set(upgradeTime)
            finish()
        }, { code, msg ->
            Power.logger.e("CheckGameResVersionTask", "res check failed: $code $msg")
            finish()
        })
    }
}
