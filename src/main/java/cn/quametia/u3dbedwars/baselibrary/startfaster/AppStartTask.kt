package cn.quametia.u3dbedwars.baselibrary.startfaster

/**
 * One piece of work run at application start by [AppStartTaskDispatcher].
 */
abstract class AppStartTask {

    abstract fun run()

    /** Main-thread tasks run inline, in order; the others run on the io pool. */
    open fun isRunOnMainThread(): Boolean = false
}
