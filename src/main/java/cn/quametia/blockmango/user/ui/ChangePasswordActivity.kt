package cn.quametia.blockmango.user.ui

import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import cn.quametia.blockmango.user.http.TempApiService
import cn.quametia.blockmango.user.http.entity.SetPasswordForm
import cn.quametia.blockmango.user.storage.LoginStorage
import cn.quametia.blockmango.user.utils.AccountUtils
import cn.quametia.blockmango.user_bridge.account.AccountInfo
import cn.quametia.u3dbedwars.framework.base.BaseActivity
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import kotlinx.coroutines.launch

/**
 * Sets a new password for the logged-in account that the server asks to set one, then saves the
 * renewed login.
 */
class ChangePasswordActivity : BaseActivity() {

    override fun onActivityInit() {
        super.onActivityInit()
        val password = AccountForm.field(this, "New password", true)
        val tip = TextView(this)
        setContentView(AccountForm.column(this, password, tip, AccountForm.button(this, "Confirm") {
            lifecycleScope.launch { tip.text = save(password.text.toString()) }
        }))
    }

    private suspend fun save(password: String): String {
        AccountForm.passwordTip(this, password)?.let { return it }
        val response = TempApiService.renew(AccountInfo.userId.toString(),
            SetPasswordForm(AccountUtils.signaturePassword(password)))
        val data = (response as? NetworkResponse.Success)?.body?.data ?: return AccountForm.errorTip(this, response)
        LoginStorage.saveLoginInfo(data)
        finish()
        return ""
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, ChangePasswordActivity::class.java))
        }
    }
}
