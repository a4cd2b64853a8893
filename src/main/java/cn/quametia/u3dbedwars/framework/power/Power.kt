/*
 * Each service is built once, when Power is first used, and callers reach it here instead of
 * constructing their own; the shared store comes from Storage in multi-process mode.
 */
package cn.quametia.u3dbedwars.framework.power

import cn.quametia.u3dbedwars.framework.power.dialog.DialogService
import cn.quametia.u3dbedwars.framework.power.eventbus.EventBus
import cn.quametia.u3dbedwars.framework.power.logger.Logger
import cn.quametia.u3dbedwars.framework.power.res.ResService
import cn.quametia.u3dbedwars.framework.power.router.Router
import cn.quametia.u3dbedwars.framework.power.safe.Safe
import cn.quametia.u3dbedwars.framework.power.storage.Storage
import cn.quametia.u3dbedwars.framework.power.storage.kv.KeyValueStorage
import cn.quametia.u3dbedwars.framework.power.thread.ThreadPool

/**
 * The framework's services, one of each for the process.
 */
object Power {
    /**
     * EventBus and Safe reach threadPool and logger through Power only when they run, not while
     * these fields are built.
     */
    val logger = Logger()
    val eventbus = EventBus()
    val threadPool = ThreadPool()
    val safe = Safe()
    val router = Router()
    val res = ResService()
    val dialog = DialogService()

    /**
     * The store that every process of the app shares.
     */
    fun getSharedStorage(): KeyValueStorage = Storage.getKeyValueStorageWithMultiProcessMode("shared")
}
