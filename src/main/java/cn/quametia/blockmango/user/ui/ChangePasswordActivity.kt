package cn.quametia.blockmango.user.ui

import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import cn.quametia.blockmango.user.http.TempApiService
import cn.quametia.blockmango.user.http.entity.AccountLoginClientRequest
import cn.quametia.blockmango.user.http.entity.SetPasswordForm
import cn.quametia.blockmango.user.storage.LoginStorage
import cn.quametia.blockmango.user.ui.login.usecase.LoginUseCaseImpl
import cn.quametia.blockmango.user.utils.AccountUtils
import cn.quametia.blockmango.user_bridge.account.AccountInfo
import cn.quametia.u3dbedwars.framework.base.BaseActivity
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import cn.quametia.u3dbedwars.user.R
import kotlinx.coroutines.launch

/**
 * Sets a new password for the logged-in account that the server asks to set one, saves the renewed
 * login, and goes on with the login as one that needs no new password: [start]'s account logs in
 * with the new password, and the login pages close.
 */
class ChangePasswordActivity : BaseActivity() {

    override fun onActivityInit() {
        super.onActivityInit()
        val password = AccountForm.field(this, R.string.user_new_password, true)
        val tip = TextView(this)
        setContentView(AccountForm.column(this, password, tip, AccountForm.button(this, R.string.common_confirm) {
            lifecycleScope.launch { tip.text = save(password.text.toString()) }
        }))
    }

    private suspend fun save(password: String): String {
        AccountForm.passwordTip(this, password)?.let { return it }
        val response = TempApiService.renew(AccountInfo.userId.toString(),
            SetPasswordForm(AccountUtils.signaturePassword(password)))
        val data = (response as? NetworkResponse.Success)?.body?.data ?: return AccountForm.errorTip(this, response)
        LoginStorage.saveLoginInfo(data)
        val form = AccountLoginClientRequest(intent.getStringExtra(KEY_ACCOUNT), password)
        return AccountForm.endLogin(this, LoginUseCaseImpl().login(form))
    }

    companion object {
        private const val KEY_ACCOUNT = "account"

        /** [account] is the one the login form sent. */
        fun start(context: Context, account: String?) {
            context.startActivity(Intent(context, ChangePasswordActivity::class.java).putExtra(KEY_ACCOUNT, account))
        }
    }
}
