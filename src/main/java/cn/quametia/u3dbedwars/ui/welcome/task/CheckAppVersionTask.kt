/*
 * Runs in the fragment's lifecycle scope, so the check is cancelled, and finish never runs, if the
 * fragment is destroyed first.
 */
package cn.quametia.u3dbedwars.ui.welcome.task

import androidx.lifecycle.lifecycleScope

import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import cn.quametia.u3dbedwars.framework.power.remote.tempApiTransform
import cn.quametia.u3dbedwars.http.SystemApiService
import cn.quametia.u3dbedwars.ui.welcome.CheckVersionUtils
import cn.quametia.u3dbedwars.ui.welcome.WelcomeFragment

import kotlinx.coroutines.launch

/**
 * Fetches the version config and lets CheckVersionUtils decide; without a config it goes on.
 */
class CheckAppVersionTask(fragment: WelcomeFragment, progressStart: Int, progressEnd: Int) :
    InitProgressTask(fragment, progressStart, progressEnd) {

    override fun run() {
        fragment.lifecycleScope.launch {
            val response = SystemApiService.checkAppVersion()
            // A missing response, a transport or API error, or an envelope code other than 1 all
            // leave version null.
            val version = (response?.tempApiTransform() as? NetworkResponse.Success)?.body?.data
            if (version == null) {
                finish()
            } else {
                // finish waits for CheckVersionUtils' callback; without it start-up stops at this
                // task.
                CheckVersionUtils.handleAppVersionInfo(fragment.requireActivity(), version) { finish() }
            }
        }
    }
}
