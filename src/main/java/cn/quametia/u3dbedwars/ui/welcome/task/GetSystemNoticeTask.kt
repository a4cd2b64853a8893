/*
 * Fetches the system notice in a coroutine tied to the fragment's lifecycle and shows its title
 * and content in a MessageDialog when content is present. It then finishes at once, without
 * waiting for the dialog to close, so the next init task starts.
 */
package cn.quametia.u3dbedwars.ui.welcome.task

import androidx.lifecycle.lifecycleScope

import cn.quametia.u3dbedwars.framework.base.dialog.MessageDialog
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import cn.quametia.u3dbedwars.framework.power.remote.tempApiTransform
import cn.quametia.u3dbedwars.http.SystemApiService
import cn.quametia.u3dbedwars.ui.welcome.WelcomeFragment

import kotlinx.coroutines.launch

/**
 * Fetches the server notice in the device language and shows it when there is one.
 */
class GetSystemNoticeTask(fragment: WelcomeFragment, progressStart: Int, progressEnd: Int) :
    InitProgressTask(fragment, progressStart, progressEnd) {

    override fun run() {
        fragment.lifecycleScope.launch {
            val response = SystemApiService.getSystemNotice()
            val notice = (response?.tempApiTransform() as? NetworkResponse.Success)?.body?.data
            if (notice != null && !notice.content.isNullOrEmpty()) {
                // A null title is dropped, so the message is then the content alone.
                val message = listOfNotNull(notice.title, notice.content).joinToString("\n")
                MessageDialog.builder(fragment.requireActivity()).setMessage(message).build().show()
            }
            finish()
        }
    }
}
