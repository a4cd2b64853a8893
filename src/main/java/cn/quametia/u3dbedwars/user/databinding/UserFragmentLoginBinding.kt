/*
 * Wires user_fragment_login to a LoginVM. ObservableField values reach the views through watch,
 * and view events call the view model's handlers. The LiveData fields username, password and
 * errorTip are observed only once both viewModel and lifecycleOwner are set. Either setter
 * re-registers those observers.
 */
package cn.quametia.u3dbedwars.user.databinding

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.viewbinding.ViewBinding
import cn.quametia.blockmango.user.ui.login.LoginVM
import cn.quametia.u3dbedwars.databinding.watch
import cn.quametia.u3dbedwars.user.R

/**
 * Binding of user_fragment_login, as the data-binding compiler would make it: the view model's
 * fields show on the views and the views call its handlers; typed text reaches username/password
 * through the after-text-changed handlers.
 */
class UserFragmentLoginBinding private constructor(private val rootView: View) : ViewBinding {

    val etAccount: EditText = rootView.findViewById(R.id.et_account)
    private val etPassword: EditText = rootView.findViewById(R.id.et_password)
    private val tvErrorTip: TextView = rootView.findViewById(R.id.tv_error_tip)
    private val btnEye: Button = rootView.findViewById(R.id.btn_eye)
    private val btnLogin: Button = rootView.findViewById(R.id.btn_login)
    private val btnGoogle: Button = rootView.findViewById(R.id.btn_google)
    private val btnFacebook: Button = rootView.findViewById(R.id.btn_facebook)
    private val btnTwitter: Button = rootView.findViewById(R.id.btn_twitter)

    var viewModel: LoginVM? = null
        set(value) {
            field = value
            // A null view model binds nothing; observeLiveData still runs and returns at once.
            value?.let(::bindViewModel)
            observeLiveData()
        }

    /** The owner of the LiveData observers; a new one takes them over, as in ViewDataBinding. */
    var lifecycleOwner: LifecycleOwner? = null
        set(value) {
            field = value
            observeLiveData()
        }

    /**
     * These observers are fields, not lambdas made per call, so removeObserver in observeLiveData
     * finds the same instance.
     */
    private val usernameObserver = Observer<String> { show(etAccount, it) }
    private val passwordObserver = Observer<String> { show(etPassword, it) }
    private val errorTipObserver = Observer<String> { tvErrorTip.text = it }

    override fun getRoot(): View = rootView

    /**
     * Runs from both setters and does nothing until both viewModel and lifecycleOwner are set,
     * whichever comes last.
     */
    private fun observeLiveData() {
        val vm = viewModel ?: return
        val owner = lifecycleOwner ?: return
        listOf(vm.username to usernameObserver, vm.password to passwordObserver, vm.errorTip to errorTipObserver)
            .forEach { (data, observer) ->
                data.removeObserver(observer)
                // LiveData throws if one observer is added under two different owners, so the
                // observer is removed first; this also keeps repeated calls from stacking copies.
                data.observe(owner, observer)
            }
    }

    private fun bindViewModel(vm: LoginVM) {
        vm.errorTipShow.watch(rootView) { tvErrorTip.visibility = if (it == true) View.VISIBLE else View.GONE }
        vm.eyeOpened.watch(rootView) {
            // A true value shows the password; null counts as hidden.
            etPassword.transformationMethod = if (it == true) HideReturnsTransformationMethod.getInstance()
            else PasswordTransformationMethod.getInstance()
            btnEye.setText(if (it == true) R.string.user_password_hide else R.string.user_password_show)
        }
        // Login is disabled while loginStatus is true; null or false leaves it enabled.
        vm.loginStatus.watch(rootView) { btnLogin.isEnabled = it != true }
        vm.googleLoginText.watch(rootView) { btnGoogle.text = it }
        vm.facebookLoginText.watch(rootView) { btnFacebook.text = it }
        vm.twitterLoginText.watch(rootView) { btnTwitter.text = it }
        // Typed text goes to the view model here, and the LiveData observers write it back; show()
        // skips equal text, which ends that loop.
        etAccount.doAfterTextChanged { vm.accountAfterTextChanged(it.toString()) }
        etPassword.doAfterTextChanged { vm.passwordAfterTextChanged(it.toString()) }
        btnEye.setOnClickListener { vm.onEyeClick() }
        btnLogin.setOnClickListener { vm.onLoginClick() }
        btnGoogle.setOnClickListener { vm.onGoogleLogin() }
        btnFacebook.setOnClickListener { vm.onFacebookLogin() }
        btnTwitter.setOnClickListener { vm.onTwitterLogin() }
        click(R.id.btn_account_list) { vm.onUserRecordClick() }
        click(R.id.btn_find_password) { vm.onFindPasswordClick() }
        click(R.id.btn_register) { vm.onRegisterClick() }
    }

    private fun show(view: EditText, text: String?) {
        // Null is compared as empty. setText would move the cursor and fire afterTextChanged
        // again, so it runs only when the text differs.
        if (view.text.toString() != (text ?: "")) view.setText(text)
    }

    private fun click(id: Int, handler: () -> Unit) {
        rootView.findViewById<View>(id).setOnClickListener { handler() }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): UserFragmentLoginBinding =
            UserFragmentLoginBinding(inflater.inflate(R.layout.user_fragment_login, parent, attachToParent))
    }
}
