package cn.quametia.u3dbedwars.framework.entity

/**
 * The remote configuration of the app; it has no settings yet.
 */
class AppConfig
