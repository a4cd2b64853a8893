package cn.quametia.blockmango.user.event

/** Asks for one of the account pages to open. */
class UserPageEvent(val page: String) {
    companion object {
        const val PAGE_REGISTER = "register"

        fun registerPageEvent() = UserPageEvent(PAGE_REGISTER)
    }
}
