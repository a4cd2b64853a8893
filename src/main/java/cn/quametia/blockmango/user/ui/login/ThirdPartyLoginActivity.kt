/*
 * Runs a third-party sign-in on a single screen. The launch extra picks one provider handler,
 * which reports back through the listener callbacks, and a successful provider result is turned
 * into an account login request sent to the view model. The view model's one-shot events then
 * drive what happens next: opening password change, retrying, forcing role creation, showing a
 * blocked notice, or closing. The screen also closes itself on two event-bus signals.
 * onActivityInit must store the type before onActivityResult can route results, since both look up
 * the same map entry.
 */
package cn.quametia.blockmango.user.ui.login

import android.app.Application
import android.content.Context
import android.content.Intent
import cn.quametia.blockmango.user.ServiceHolder
import cn.quametia.blockmango.user.event.CloseLoginPageEvent
import cn.quametia.blockmango.user.http.entity.AccountLoginClientRequest
import cn.quametia.blockmango.user.ui.ChangePasswordActivity
import cn.quametia.blockmango.user.ui.login.usecase.IThirdPartyLoginListener
import cn.quametia.blockmango.user.ui.login.usecase.IThirdPartyLoginUseCase
import cn.quametia.blockmango.user.ui.login.usecase.third.FacebookLoginUseCase
import cn.quametia.blockmango.user.ui.login.usecase.third.GoogleLoginUseCase
import cn.quametia.blockmango.user.ui.login.usecase.third.TwitterLoginUseCase
import cn.quametia.blockmango.user_bridge.event.EventKey
import cn.quametia.u3dbedwars.framework.base.dialog.AlertDialog
import cn.quametia.u3dbedwars.framework.base.mvvm.v.BaseMvvmActivity
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.user.R
import cn.quametia.u3dbedwars.user.databinding.UserActivityThirdLoginActivityBinding
import com.gyf.immersionbar.ImmersionBar

/**
 *   三方登录
 */
class ThirdPartyLoginActivity : BaseMvvmActivity<UserActivityThirdLoginActivityBinding, ThirdPartyLoginVM>() , IThirdPartyLoginListener {

    override val mViewModel: ThirdPartyLoginVM by getViewModels()

    /**
     * Key into useCaseMap. It stays empty until onActivityInit, and an empty or unknown value
     * makes both login start and result forwarding do nothing.
     */
    var type = ""

    /**
     * Keys must match the strings passed by the companion start helpers; a mismatch silently skips
     * the login.
     */
    private val useCaseMap = LinkedHashMap<String, IThirdPartyLoginUseCase>().apply {
        this["bedwar-google"] = GoogleLoginUseCase()
        this["bedwar-facebook"] = FacebookLoginUseCase()
        this["bedwar-twitter"] = TwitterLoginUseCase()
    }

    override fun onActivityPreCreate() {
        super.onActivityPreCreate()
        ImmersionBar.with(this).init()
    }

    override fun onBindViewModel() {
        mViewBinding.viewModel = mViewModel
    }

    override fun onActivityInit() {
        super.onActivityInit()
        type = intent.getStringExtra("type") ?: ""
        // The activity serves as both context and listener, so provider callbacks arrive at
        // loginSuccessful, loginFailure or closeActivity below.
        useCaseMap[type]?.login(this, this)
        registerMsg()

        // Closes on the global finish-login key as well as on the CloseLoginPageEvent registered
        // in registerMsg.
        Power.eventbus.register(this,EventKey.EVENT_FINISH_LOGIN) {
            finish()
        }
    }

    override fun onObserveUIEvent() {
        super.onObserveUIEvent()
        mViewModel.uiEvent.run {
            showChangePasswordDialogEvent.observe(this@ThirdPartyLoginActivity, {
                ChangePasswordActivity.start(this@ThirdPartyLoginActivity, it)
            })

            loginResult.observe(this@ThirdPartyLoginActivity, { response ->
                LoginResultHandler.handleResponse(this@ThirdPartyLoginActivity, response, {
                    mViewModel.reLogin()
                },{ _, _ ->
                    finish()
                    runOnUiThread {
                        ServiceHolder.accountService?.closeLoginLoadingDialog()
                    }
                })
            })

            loginSuccessEvent.observe(this@ThirdPartyLoginActivity, {
                // Finishes this screen and broadcasts CloseLoginPageEvent so any other page
                // listening for it closes too.
                finish()
                Power.eventbus.postEvent(CloseLoginPageEvent())
            })

            showForceMakeRoleEvent.observe(this@ThirdPartyLoginActivity, {
                ServiceHolder.accountService?.forceMakeRole(null)
            })

            showBlockedDialogEvent.observe(this@ThirdPartyLoginActivity, {
                AlertDialog.builder(this@ThirdPartyLoginActivity)
                    .setMessage(R.string.user_login_blocked_tips)
                    .setOnConfirmListener(object: AlertDialog.OnConfirmListener{
                        // Confirming only dismisses the notice; the screen itself stays open.
                        override fun onConfirm(dialog: AlertDialog) {

                        }

                    })
                    .build()
                    .show()
            })
        }
    }

    private fun registerMsg() {
        Power.eventbus.register(this, CloseLoginPageEvent::class.java) {
            finish()
        }
    }

    companion object {
        fun startGoogleLogin(context: Context) {
            start(context, "bedwar-google")
        }

        fun startFacebookLogin(context: Context) {
            start(context, "bedwar-facebook")
        }

        fun startTwitterLogin(context: Context) {
            start(context, "bedwar-twitter")
        }

        fun start(context: Context, type: String) {
            val intent = Intent(context, ThirdPartyLoginActivity::class.java).apply {
                putExtra("type", type)
            }
            // An Application context has no task of its own, so starting an activity from it needs
            // NEW_TASK.
            if(context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * The provider user id becomes the account and the provider token the password; userName and
     * picUrl are not used, and the log line records only id and type.
     */
    override fun loginSuccessful(userId: String,userName:String, token: String, loginType: String,picUrl: String) {
        val form = AccountLoginClientRequest().apply {
            account =  userId
            password = token
        }
        mViewModel.login(form)
        Power.logger.i("ThirdPartyLoginActivity", "loginSuccessful: userId:$userId loginType:$loginType")
    }

    override fun loginFailure() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try{
            // Lets the chosen provider handler consume its own result; any exception closes the
            // screen instead of leaving it waiting with no login in progress.
            useCaseMap[type]?.onResultHandler(requestCode, resultCode, data, this, this)
        }catch (e:Exception){
            e.printStackTrace()
            finish()
        }

    }

    override fun closeActivity() {
        // Queues finish on the view's message queue, so it runs after the current callback returns
        // rather than inside it.
        mViewBinding.root.post {
            finish()
        }
    }
}
