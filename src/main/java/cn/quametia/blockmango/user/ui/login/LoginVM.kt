/*
 * Drives a login screen that signs in either with an account and password or as a guest with only
 * a stored id, and reports each outcome to the UI as one-shot events. On creation it loads the
 * saved user records into userLib and fills the form from the first one. After that, account text
 * changes look the name up in userLib to switch between guest and normal mode. A login click
 * checks the input, sets loginStatus while the request runs, and turns each LoginResult case into
 * error tips, events and report calls.
 */
package cn.quametia.blockmango.user.ui.login

import android.app.Application
import android.os.Bundle
import androidx.databinding.ObservableField
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import cn.quametia.blockmango.user.account.AccountManager
import cn.quametia.blockmango.user.db.entity.UserRecord
import cn.quametia.blockmango.user.http.HttpCodeUtils
import cn.quametia.blockmango.user.http.entity.AccountLoginClientRequest
import cn.quametia.blockmango.user.report.DataReport
import cn.quametia.blockmango.user.storage.UserRecordStorage
import cn.quametia.blockmango.user.ui.login.usecase.LoginResult
import cn.quametia.blockmango.user.ui.login.usecase.LoginUseCaseImpl
import cn.quametia.u3dbedwars.framework.base.mvvm.livedata.SingleLiveEvent
import cn.quametia.u3dbedwars.framework.base.mvvm.vm.BaseViewModel
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.framework.power.remote.response.ErrorResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import cn.quametia.u3dbedwars.user.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginVM(app: Application, bundle: Bundle?) : BaseViewModel(app, bundle) {

    companion object {
        const val TAG = "LoginVM"
    }

    /**
     * Set only when a login attempt returns LoginResult.Error, and reLogin acts only once it is
     * non-null.
     */
    var cacheForm: AccountLoginClientRequest? = null
    /**
     * One request object, reused and overwritten by every account login and by fillAccount.
     */
    val form = AccountLoginClientRequest()
    val loginUseCase = LoginUseCaseImpl()
    /**
     * Saved records keyed by accountOrId; guest detection and autofill only work for accounts
     * found here.
     */
    val userLib = mutableMapOf<String, UserRecord>()

    val uiEvent = UIEvent()
    val username = MutableLiveData<String>("")
    val password = MutableLiveData<String>("")
    val errorTip = MutableLiveData<String>("")
    val errorTipShow = ObservableField(false)
    val isGuest = MutableLiveData(false)
    val eyeOpened = ObservableField(false)
    val googleLoginText = ObservableField(getString(R.string.user_login_type, "Google"))
    val facebookLoginText = ObservableField(getString(R.string.user_login_type, "Facebook"))
    val twitterLoginText = ObservableField(getString(R.string.user_login_type, "Twitter"))
    /**
     * True while a login request is running; each result branch sets it back to false.
     */
    val loginStatus = ObservableField(false)

    private val autoFillAccount = true

    init {
        loadUserRecord()
    }

    /**
     * The equality guard skips values the view model wrote itself, so a change only re-runs
     * validation when the text really differs. Each real change re-validates, and a valid password
     * clears whatever error tip is showing.
     */
    val passwordAfterTextChanged: (String) -> Unit = { text ->
        if (text != password.value) {
            password.value = text
            checkPassword(text)
        }
        Power.logger.e(TAG, "passwordAfterTextChanged")
    }

    /**
     * A name stored as a guest record switches to guest mode; any other name, including an unknown
     * one, switches to normal mode.
     */
    val accountAfterTextChanged: (String) -> Unit = { text ->
        if (text != username.value) {
            username.value = text
            if (isGuestAccount(text)) {
                toBeGuestModel(text)
            } else {
                toBeNormalModel(text)
            }
        }
        Power.logger.e(TAG, "accountAfterTextChanged:$text")
    }

    private fun loadUserRecord() {
        // Records are added to userLib one by one, so at index 0 the map holds only the first
        // record, which is all setUserRecord needs to look it up.
        viewModelScope.launch(Dispatchers.Main) {
            UserRecordStorage.getAll().forEachIndexed { i, record ->
                userLib[record.accountOrId] = record
                if (autoFillAccount && i == 0) {
                    setUserRecord(record)
                }
            }
        }
    }

    /**
     * Picks the mode from the record, fills the form through onAccountRecord, then fires
     * accountCurEvent.
     */
    fun setUserRecord(record: UserRecord) {
        val accountOrId = record.accountOrId
        if (isGuestAccount(accountOrId)) {
            toBeGuestModel(accountOrId)
        } else {
            toBeNormalModel(accountOrId)
        }
        uiEvent.accountCurEvent.call()
    }

    private fun fillAccount(record: UserRecord) {
        // Shows the account name, or the numeric userId as text when the record has no account
        // name.
        username.value = record.account ?: record.userId.toString()
        password.value = record.decodedPassword
        form.account = record.accountOrId
        form.password = password.value
    }

    fun removeUserRecord(record: UserRecord) {
        // Taken before the launch, because the coroutine clears username and a later comparison
        // would never match.
        val isCurrent = record.accountOrId == username.value
        viewModelScope.launch(Dispatchers.Main) {
            username.value = ""
            password.value = ""
            UserRecordStorage.delete(record)
            userLib.remove(record.accountOrId)
        }
        // Removing the signed-in record also logs out and reloads the records, so the form refills
        // from whatever remains stored.
        if (isCurrent) {
            AccountManager.logoutAccount()
            loadUserRecord()
        }
    }

    fun onLoginClick() {
        DataReport.report("ubw_click_login")
        // A null isGuest counts as not guest here and takes the account path.
        if (isGuest.value == true) {
            touristLogin()
        } else {
            login()
        }
    }

    fun onGoogleLogin() {
        uiEvent.googleLoginEvent.call()
    }

    fun onFacebookLogin() {
        uiEvent.facebookLoginEvent.call()
    }

    fun onTwitterLogin() {
        uiEvent.twitterLoginEvent.call()
    }

    fun onFindPasswordClick() {
        uiEvent.showFindPasswordUIEvent.call()
        DataReport.report("ubw_click_repwd")
    }

    fun onRegisterClick() {
        uiEvent.showRegisterUIEvent.call()
        DataReport.report("ubw_click_reg")
    }

    fun onUserRecordClick() {
        viewModelScope.launch(Dispatchers.Main) {
            // Reads the storage again rather than userLib, and sends nothing when the list is
            // empty, so no empty picker is shown.
            val list = UserRecordStorage.getAll()
            if (list.isNotEmpty()) {
                uiEvent.showAccountListUIEvent.value = list
            }
        }
    }

    fun onEyeClick() {
        eyeOpened.set(!(eyeOpened.get() ?: false))
    }

    private fun login() {
        val uid = username.value ?: ""
        val password = password.value ?: ""
        // checkInputError returns true on an error, so the request is sent only when both checks
        // pass.
        if (!checkInputError(uid, password)) {
            form.account = uid
            form.password = password
            login(form)
        }
    }

    fun reLogin() {
        // Guest retry reuses the account stored in the failed request's cacheForm.
        if (isGuest.value == true) {
            cacheForm?.account?.let { touristLogin(it) }
        } else {
            cacheForm?.also { login(form) }
        }
    }

    private fun login(form: AccountLoginClientRequest) {
        loginStatus.set(true)
        viewModelScope.launch(Dispatchers.Main) {
            DataReport.report("ubw_request_login")
            val value = loginUseCase.login(form)
            // A password reset request is still counted as a success: it reports both events and
            // asks the UI to change the password.
            if (value is LoginResult.ResetPassword) {
                uiEvent.showChangePasswordDialogEvent.value = form.account
                loginStatus.set(false)
                DataReport.report("ubw_login_reset_pwd")
                DataReport.report("ubw_login_suc")
            } else if (value is LoginResult.Success) {
                uiEvent.loginFinishEvent.call()
                DataReport.report("ubw_login_suc")
                loginStatus.set(false)
            } else if (value is LoginResult.Error) {
                uiEvent.loginResult.value = value.data
                cacheForm = value.form
                loginStatus.set(false)
                // For an API error the server code becomes the inline error tip; any other failure
                // goes to HttpCodeUtils.handleResponse instead.
                if (value.data is NetworkResponse.ApiError) {
                    val code = value.data.body.code
                    setErrorTip(HttpCodeUtils.getErrorTextOrToast(getApplication<Application>(), code))
                } else {
                    HttpCodeUtils.handleResponse(value.data)
                }
            } else if (value is LoginResult.ForceLogin) {
                uiEvent.showForceMakeRoleEvent.call()
                loginStatus.set(false)
            } else if (value is LoginResult.HavingTSV) {
                uiEvent.showBlockedDialogEvent.call()
                loginStatus.set(false)
            }
        }
    }

    private fun touristLogin() {
        val uid = username.value ?: ""
        // Called only in guest mode, where checkPassword skips its checks, so only an empty
        // account can stop the request.
        if (checkInputError(uid, "")) {
            loginStatus.set(false)
        } else {
            touristLogin(uid)
        }
    }

    private fun touristLogin(uid: String) {
        loginStatus.set(true)
        viewModelScope.launch(Dispatchers.Main) {
            // Handles the same LoginResult cases as the account login, except that an Error only
            // forwards the response and caches the form, with no error tip.
            val value = loginUseCase.touristLogin(uid)
            if (value is LoginResult.ResetPassword) {
                uiEvent.showChangePasswordDialogEvent.value = uid
                loginStatus.set(false)
                DataReport.report("ubw_login_reset_pwd")
                DataReport.report("ubw_login_suc")
            } else if (value is LoginResult.Success) {
                uiEvent.loginFinishEvent.call()
                DataReport.report("ubw_login_suc")
            } else if (value is LoginResult.Error) {
                uiEvent.loginResult.value = value.data
                cacheForm = value.form
                loginStatus.set(false)
            } else if (value is LoginResult.ForceLogin) {
                uiEvent.showForceMakeRoleEvent.call()
                loginStatus.set(false)
            } else if (value is LoginResult.HavingTSV) {
                uiEvent.showBlockedDialogEvent.call()
                loginStatus.set(false)
            }
        }
    }

    /**
     * Returns true when input is invalid. The account is checked first, so an empty account's tip
     * wins over any password tip.
     */
    private fun checkInputError(username: String, password: String): Boolean {
        if (checkAccount(username)) {
            return true
        }
        if (checkPassword(password)) {
            return true
        }
        return false
    }

    private fun checkAccount(account: String): Boolean {
        if (account.isEmpty()) {
            setErrorTip(getString(R.string.user_account_empty))
            return true
        }
        return false
    }

    private fun checkPassword(password: String): Boolean {
        // Password rules apply only in normal mode. For example, "abc" shows the too-short tip and
        // returns true, while "abcdef" clears the tip and returns false.
        if (isGuest.value == false) {
            if (password.isEmpty()) {
                setErrorTip(getString(R.string.user_password_empty))
                return true
            }
            if (password.length < 6) {
                setErrorTip(getString(R.string.user_password_less_6))
                return true
            }
        }
        setErrorTip("")
        return false
    }

    private fun isGuestAccount(account: String): Boolean {
        // True only for a stored record with no password that is not a bare-id record; unknown
        // accounts give false because the null lookups never equal false.
        return userLib[account]?.hasPassword == false && userLib[account]?.isOnlyUserId == false
    }

    private fun toBeGuestModel(account: String) {
        // Clears the typed password before filling, so a guest record shows only what fillAccount
        // writes from the record.
        password.value = ""
        isGuest.value = true
        setErrorTip(getString(R.string.user_login_guest_password_tips))
        onAccountRecord(account)
    }

    private fun toBeNormalModel(account: String) {
        // The tip is reset only when leaving guest mode, which removes the guest hint. Re-checking
        // the account then shows the empty-account tip if the field is blank.
        if (isGuest.value == true) {
            isGuest.value = false
            setErrorTip("")
            checkAccount(account)
        }
        onAccountRecord(account)
    }

    private fun onAccountRecord(account: String) {
        // Fills the form only when the account is a known record; typed names that are not stored
        // leave the fields as they are.
        userLib[account]?.let(::fillAccount)
    }

    private fun setErrorTip(msg: String) {
        errorTip.value = msg
        // The tip is visible exactly when its text is non-empty, so passing "" both clears and
        // hides it.
        errorTipShow.set(msg.isNotEmpty())
    }


    /**
     * One-shot events that the screen observes, so each navigation, dialog or result is delivered
     * once rather than re-sent on every new observer.
     */
    class UIEvent {
        val showBlockedDialogEvent = SingleLiveEvent<Any>()
        val showForceMakeRoleEvent = SingleLiveEvent<Any>()
        val showChangePasswordDialogEvent = SingleLiveEvent<String?>()
        val showFindPasswordUIEvent = SingleLiveEvent<Any>()
        val showRegisterUIEvent = SingleLiveEvent<Any>()
        val showAccountListUIEvent = SingleLiveEvent<List<UserRecord>>()
        val loginResult = SingleLiveEvent<NetworkResponse<Any, ErrorResponse>>()
        val accountCurEvent = SingleLiveEvent<Any>()
        val googleLoginEvent = SingleLiveEvent<Any>()
        val facebookLoginEvent = SingleLiveEvent<Any>()
        val twitterLoginEvent = SingleLiveEvent<Any>()
        val loginFinishEvent = SingleLiveEvent<Any>()
    }

}
