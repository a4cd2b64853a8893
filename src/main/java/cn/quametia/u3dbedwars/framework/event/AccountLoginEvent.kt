package cn.quametia.u3dbedwars.framework.event

/**
 * Posted when an account has logged in.
 */
class AccountLoginEvent
