/*
 * Builds the register page in code. Its button checks the account and password locally, then sends
 * renew with the signed password and an optional nickname. It then logs in with the same account
 * and the plain password through LoginUseCaseImpl, and AccountForm.endLogin finishes the flow. The
 * returned string is shown as the tip, so an empty string clears it.
 */
package cn.quametia.blockmango.user.ui

import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import cn.quametia.blockmango.user.http.TempApiService
import cn.quametia.blockmango.user.http.entity.AccountLoginClientRequest
import cn.quametia.blockmango.user.http.entity.SetPasswordForm
import cn.quametia.blockmango.user.ui.login.usecase.LoginUseCaseImpl
import cn.quametia.blockmango.user.utils.AccountUtils
import cn.quametia.u3dbedwars.framework.base.BaseActivity
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import cn.quametia.u3dbedwars.user.R
import kotlinx.coroutines.launch

/**
 * The register page: account, password and a nickname (a random one from the server to start
 * with). A registered account logs in as the login page does, and the login pages close.
 */
class RegisterActivity : BaseActivity() {

    override fun onActivityInit() {
        super.onActivityInit()
        val account = AccountForm.field(this, R.string.user_account)
        val password = AccountForm.field(this, R.string.user_password, true)
        val nickName = AccountForm.field(this, R.string.user_nickname)
        val tip = TextView(this)
        setContentView(AccountForm.column(this, account, password, nickName, tip, AccountForm.button(this, R.string.user_register) {
            lifecycleScope.launch {
                // The tip is set only after the request returns, and each press launches its own
                // request.
                tip.text = register(account.text.toString(), password.text.toString(), nickName.text.toString())
            }
        }))
        // The random nickname arrives while the user may already be typing, and it overwrites the
        // field when it comes. Any failure leaves the field as it is, with no message.
        lifecycleScope.launch {
            (TempApiService.getRandomNickName() as? NetworkResponse.Success)?.body?.data?.let { nickName.setText(it) }
        }
    }

    private suspend fun register(account: String, password: String, nickName: String): String {
        // Local checks run in order, account first and then password, and return the first tip, so
        // nothing is sent while one shows; a 5-character password gives the less-than-6 tip.
        if (account.isEmpty()) return getString(R.string.user_account_empty)
        AccountForm.passwordTip(this, password)?.let { return it }
        // The password is sent signed by AccountUtils, and an empty nickname is sent as null.
        val response = TempApiService.renew(account,
            SetPasswordForm(AccountUtils.signaturePassword(password), nickName.ifEmpty { null }))
        // Only the Success kind counts, and its data is not read; any other answer becomes the
        // server-code tip or a toast.
        if (response !is NetworkResponse.Success) return AccountForm.errorTip(this, response)
        // The login gets the plain password, not the signed one.
        return AccountForm.endLogin(this, LoginUseCaseImpl().login(AccountLoginClientRequest(account, password)))
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, RegisterActivity::class.java))
        }
    }
}
