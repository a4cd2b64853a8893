/*
 * Runs the login screen by binding LoginVM to the layout and turning each of the view model's
 * one-shot UI events into a dialog, an activity launch, an analytics report or the account
 * dropdown. User actions reach LoginVM through data binding, and LoginVM answers through its
 * uiEvent LiveData, which this fragment observes. Clicks and deletes in the dropdown come back
 * over the event bus instead: a click loads the record into the view model, while a delete goes
 * through checkUserRecord. A confirmed delete removes the record and closes the dropdown.
 */
package cn.quametia.blockmango.user.ui.login

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import cn.quametia.blockmango.user.ServiceHolder
import cn.quametia.blockmango.user.db.entity.UserRecord
import cn.quametia.blockmango.user.event.AccountListItemClickEvent
import cn.quametia.blockmango.user.event.AccountListItemDeleteEvent
import cn.quametia.blockmango.user.event.CloseLoginPageEvent
import cn.quametia.blockmango.user.event.UserPageEvent
import cn.quametia.blockmango.user.report.DataReport
import cn.quametia.blockmango.user.ui.ChangePasswordActivity
import cn.quametia.blockmango.user.ui.dialog.ProfileManagerDialog
import cn.quametia.blockmango.user.ui.login.account.AccountListWindow
import cn.quametia.u3dbedwars.framework.base.dialog.AlertDialog
import cn.quametia.u3dbedwars.framework.base.dialog.MessageDialog
import cn.quametia.u3dbedwars.framework.base.mvvm.v.BaseMvvmFragment
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.user.R
import cn.quametia.u3dbedwars.user.databinding.UserFragmentLoginBinding

class LoginFragment : BaseMvvmFragment<UserFragmentLoginBinding, LoginVM>() {

    /**
     * The view model is scoped to this fragment, so it survives configuration changes.
     * LazyThreadSafetyMode.NONE skips locking because it is only read from lifecycle callbacks.
     */
    override val mViewModel: LoginVM by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(this).get(LoginVM::class.java)
    }

    /**
     * Holds the most recently shown dropdown so that a confirmed delete can dismiss it. It is
     * replaced each time the list is shown.
     */
    var accountListWindow : AccountListWindow?= null

    override fun onBindViewModel() {
        mViewBinding?.viewModel = mViewModel
        // Without a lifecycle owner, the layout's bindings would not update when the view model's
        // LiveData changes.
        mViewBinding?.lifecycleOwner = this
    }

    override fun onFragmentInit() {
        super.onFragmentInit()
        DataReport.report("ubw_show_loginpage")
        registerMsg()
    }

    override fun onObserveUIEvent() {
        mViewModel.uiEvent.showBlockedDialogEvent.observe(this, Observer {
            // The confirm listener is empty, so this dialog only informs the user and triggers no
            // action.
            AlertDialog.builder(requireContext())
                .setMessage(R.string.user_login_blocked_tips)
                .setOnConfirmListener(object : AlertDialog.OnConfirmListener {
                    override fun onConfirm(dialog: AlertDialog) {
                    }
                })
                .build().show()

        })

        mViewModel.uiEvent.showForceMakeRoleEvent.observe(this, Observer {
            ServiceHolder.accountService?.forceMakeRole(null)
        })

        mViewModel.uiEvent.showChangePasswordDialogEvent.observe(this, Observer {
            ChangePasswordActivity.start(requireContext(), it)
        })

        mViewModel.uiEvent.showFindPasswordUIEvent.observe(this, Observer {
            ProfileManagerDialog(requireContext()).show()
        })

        mViewModel.uiEvent.showAccountListUIEvent.observe(this, Observer {
            mViewBinding?.run{
                etAccount?.run {
                    // A null account list shows nothing. The window takes the field's measured
                    // width so the dropdown lines up under etAccount.
                    if (it != null) {
                        accountListWindow = AccountListWindow(requireActivity(),
                            etAccount.measuredWidth, it)
                        accountListWindow?.showAsDropDown(etAccount)
                    }
                }
            }
        })

        mViewModel.uiEvent.showRegisterUIEvent.observe(this) {
            Power.eventbus.postEvent(UserPageEvent.registerPageEvent())
        }

        mViewModel.uiEvent.loginResult.observe(this) {
            // A verified captcha retries the login; the failure callback does nothing here.
            LoginResultHandler.handleResponse(requireActivity(), it, {
                // The empty second lambda means a failed captcha leaves the screen as it is.
                mViewModel.reLogin()
            }, { _, _ ->
            })
        }

        mViewModel.uiEvent.accountCurEvent.observe(this) {
            mViewBinding?.etAccount?.run {
                // The 10 ms delay runs after the current message has been handled, so the caret
                // lands after the text in the field. Null text puts it at 0.
                postDelayed({
                    setSelection(text?.length ?: 0)
                }, 10L)
            }
        }

        mViewModel.uiEvent.googleLoginEvent.observe(this) {
            // Each third-party button launches its own flow and then reports a matching click
            // event.
            ThirdPartyLoginActivity.startGoogleLogin(requireContext())
            DataReport.report("ubw_click_login_google")
        }

        mViewModel.uiEvent.facebookLoginEvent.observe(this) {
            ThirdPartyLoginActivity.startFacebookLogin(requireContext())
            DataReport.report("ubw_click_login_facebook")
        }

        mViewModel.uiEvent.twitterLoginEvent.observe(this) {
            ThirdPartyLoginActivity.startTwitterLogin(requireContext())
            DataReport.report("ubw_click_login_twitter")
        }

        mViewModel.uiEvent.loginFinishEvent.observe(this) {
            // Finishes the whole host activity, not just this fragment.
            requireActivity().finish()
        }
    }

    private fun registerMsg() {
        // Listeners are registered with this fragment as owner from onFragmentInit. Null events
        // are ignored.
        Power.eventbus
            .register(this, AccountListItemClickEvent::class.java) { event ->
                event?.run {
                    mViewModel.setUserRecord(this.userRecord)
                }
            }
        Power.eventbus
            .register(this, AccountListItemDeleteEvent::class.java) { event ->
                event?.run {
                    checkUserRecord(event.userRecord)
                }
            }
        Power.eventbus
            .register(this, CloseLoginPageEvent::class.java) { event ->
                activity?.finish()
            }
    }

    /**
     * 1、用户记录被当前登录账号使用
     * 2、用户记录没有缓存密码
     */
    private fun checkUserRecord(userRecord: UserRecord) {
        // A record counts as in use when its accountOrId equals the username currently held by the
        // view model.
        val userRecordUse = mViewModel.username.value == userRecord.accountOrId
        // Example: an in-use record without a saved password only shows a tip, and an unused
        // record without one asks the user to log in and set a password. Only a record with a
        // password, in use or not, gets a delete confirmation.
        if (userRecordUse && !userRecord.hasPassword) {
            notPasswordTip()
        } else if (!userRecord.hasPassword) {
            needLoginAndSetPassword()
        } else {
            showAlertDialog(userRecordUse, userRecord)
        }
    }

    private fun notPasswordTip() {
        MessageDialog.builder(requireContext())
            .setMessage(R.string.user_has_not_password_tips)
            .build().show()
    }

    private fun needLoginAndSetPassword() {
        MessageDialog.builder(requireContext())
            .setMessage(R.string.user_pls_login_and_set_password)
            .build().show()
    }

    private fun showAlertDialog(userRecordUse : Boolean, userRecord : UserRecord) {
        AlertDialog.builder(requireContext())
            .setMessage(if (userRecordUse) R.string.user_delete_self_account_tips else R.string.user_delete_account_tips)
            .setOnConfirmListener(object: AlertDialog.OnConfirmListener {
                override fun onConfirm(dialog: AlertDialog) {
                    // The record is removed before the dropdown is closed, and this happens only
                    // when the user confirms.
                    mViewModel.removeUserRecord(userRecord)
                    accountListWindow?.dismiss()
                }
            })
            .build().show()
    }
}
