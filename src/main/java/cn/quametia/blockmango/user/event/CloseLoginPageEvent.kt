package cn.quametia.blockmango.user.event

/** Closes the open login pages. */
class CloseLoginPageEvent
