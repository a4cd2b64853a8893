package cn.quametia.u3dbedwars.framework.power.remote

/**
 * The download service that Storage.getDownload hands out; nothing in the app downloads through it.
 */
object Downloader
