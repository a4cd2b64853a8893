/*
 * Performs the account login for a form and maps each LoginResult kind to one of the one-shot
 * events the screen observes. Only an Error result stores a form, so reLogin can resend it later;
 * the other outcomes leave the cached form as it was.
 */
package cn.quametia.blockmango.user.ui.login

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.viewModelScope
import cn.quametia.blockmango.user.http.entity.AccountLoginClientRequest
import cn.quametia.blockmango.user.ui.login.usecase.LoginResult
import cn.quametia.blockmango.user.ui.login.usecase.LoginUseCaseImpl
import cn.quametia.u3dbedwars.framework.base.mvvm.livedata.SingleLiveEvent
import cn.quametia.u3dbedwars.framework.base.mvvm.vm.BaseViewModel
import cn.quametia.u3dbedwars.framework.power.remote.response.ErrorResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ThirdPartyLoginVM(
        app: Application,
        bundle: Bundle?
) : BaseViewModel(app, bundle) {

    private val loginUseCase = LoginUseCaseImpl()
    val uiEvent = UIEvent()
    /**
     * Set only in the Error branch, from result.form; while it is null, reLogin does nothing.
     */
    var cacheForm: AccountLoginClientRequest? = null

    class UIEvent {
        /**
         * Carries the account string that the screen hands to ChangePasswordActivity.start.
         */
        val showChangePasswordDialogEvent = SingleLiveEvent<String?>()
        val loginResult = SingleLiveEvent<NetworkResponse<Any, ErrorResponse>>()
        val loginSuccessEvent = SingleLiveEvent<Any>()
        val showForceMakeRoleEvent = SingleLiveEvent<Any>()
        val showBlockedDialogEvent = SingleLiveEvent<Any>()
    }

    fun login(form: AccountLoginClientRequest) {
        // Runs on Main so the events can be set directly through value rather than posted from a
        // background thread.
        viewModelScope.launch(Dispatchers.Main) {
            when (val result = loginUseCase.login(form)) {
                is LoginResult.ResetPassword -> {
                    uiEvent.showChangePasswordDialogEvent.value = form.account
                }

                is LoginResult.Success -> {
                    uiEvent.loginSuccessEvent.call()
                }

                is LoginResult.Error -> {
                    // The raw error response goes to the screen's result handler, which may call
                    // reLogin with the form cached here.
                    uiEvent.loginResult.value = result.data
                    cacheForm = result.form
                }

                is LoginResult.ForceLogin -> {
                    uiEvent.showForceMakeRoleEvent.call()
                }

                is LoginResult.HavingTSV -> {
                    // A HavingTSV result is shown to the user as the blocked-account dialog.
                    uiEvent.showBlockedDialogEvent.call()
                }

            }
        }

    }

    /**
     * Resends the last failed form; if that attempt fails again, cacheForm is replaced by the new
     * error's form.
     */
    fun reLogin() {
        cacheForm?.let {
            login(it)
        }
    }
}
