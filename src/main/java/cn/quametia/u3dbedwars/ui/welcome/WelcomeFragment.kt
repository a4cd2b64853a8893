/*
 * onFragmentInit hands this fragment to the view model's start; onInitFinished receives the view
 * model back and reads its signature and timestamp for the game launch, while the status text
 * lives in the view model.
 */
package cn.quametia.u3dbedwars.ui.welcome

import androidx.lifecycle.ViewModelProvider

import cn.quametia.blockmango.user.ServiceHolder
import cn.quametia.blockmango.user_bridge.account.AccountInfo
import cn.quametia.blockmango.user_bridge.event.EventKey
import cn.quametia.u3dbedwars.R
import cn.quametia.u3dbedwars.databinding.WelcomeFragmentBinding
import cn.quametia.u3dbedwars.framework.base.BaseActivity
import cn.quametia.u3dbedwars.framework.fragmentstack.BaseStackMvvmFragment
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.service.ServiceManager

/**
 * The start-up screen: runs the init tasks with a progress bar, then starts the game for a
 * logged-in user or opens the login page and starts the game once the login finishes.
 */
class WelcomeFragment : BaseStackMvvmFragment<WelcomeFragmentBinding, WelcomeFragmentViewModel>() {

    /**
     * NONE mode, so it must be read from the main thread only.
     */
    override val mViewModel: WelcomeFragmentViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(this).get(WelcomeFragmentViewModel::class.java)
    }

    override fun onBindViewModel() {
        mViewBinding?.viewModel = mViewModel
    }

    override fun onFragmentInit() {
        super.onFragmentInit()
        mViewModel.start(this)
    }

    override fun onDestroy() {
        mViewModel.release()
        super.onDestroy()
    }

    /** Shows [progress] (0-100) on the bar and in the status text. */
    fun setProgress(progress: Int) {
        mViewBinding?.progressBar?.progress = progress
        // getString formats welcome_loading with the same number, so the text follows the bar.
        mViewModel.status.set(getString(R.string.welcome_loading, progress))
    }

    fun onInitFinished(vm: WelcomeFragmentViewModel) {
        if (AccountInfo.userId > 0) {
            startGame(vm)
        } else {
            // Each finish-login event while this fragment lives starts the game; after destroy the
            // listener is gone and nothing starts.
            Power.eventbus.register(this, EventKey.EVENT_FINISH_LOGIN) { startGame(vm) }
            ServiceHolder.accountService?.openLoginPage(requireContext())
        }
    }

    private fun startGame(vm: WelcomeFragmentViewModel) {
        // A fragment detached from its activity starts nothing.
        val act = activity as? BaseActivity ?: return
        // Missing signature or timestamp fall back to defaults; with no game service nothing
        // starts.
        ServiceManager.gameService?.startGameActivity(
            act, vm.signature.get() ?: "", vm.timestamp.get() ?: 0L
        ) {
            // The failure callback may arrive off the main thread, so the status is set there.
            Power.threadPool.postMainThread { vm.status.set(act.getString(R.string.welcome_start_game_failed)) }
        }
    }

    companion object {
        fun newInstance() = WelcomeFragment()
    }
}
