package cn.quametia.blockmango.user.ui.login

import cn.quametia.blockmango.user.event.UserPageEvent
import cn.quametia.blockmango.user.ui.RegisterActivity
import cn.quametia.u3dbedwars.framework.base.BaseActivity
import cn.quametia.u3dbedwars.framework.power.Power

/**
 * The login page: hosts LoginFragment, which finishes it, and opens the pages that
 * UserPageEvent asks for.
 */
class LoginActivity : BaseActivity() {

    override fun onActivityInit() {
        super.onActivityInit()
        if (supportFragmentManager.fragments.isEmpty()) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, LoginFragment()).commit()
        }
        Power.eventbus.register(this, UserPageEvent::class.java) {
            if (it?.page == UserPageEvent.PAGE_REGISTER) RegisterActivity.start(this)
        }
    }
}
