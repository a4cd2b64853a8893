package cn.quametia.blockmango.user_bridge.event

object EventKey {
    /** Posted when a login has finished, with the user's details saved. */
    const val EVENT_FINISH_LOGIN = "event_finish_login"
}
