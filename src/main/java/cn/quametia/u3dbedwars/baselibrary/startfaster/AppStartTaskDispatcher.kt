package cn.quametia.u3dbedwars.baselibrary.startfaster

import cn.quametia.u3dbedwars.framework.power.Power

/**
 * Runs the start tasks: main-thread ones at once on the calling (main) thread, the others on the
 * io pool.
 */
object AppStartTaskDispatcher {

    fun start(vararg tasks: AppStartTask) {
        tasks.forEach { task ->
            if (task.isRunOnMainThread()) {
                task.run()
            } else {
                Power.threadPool.ioPool.execute { task.run() }
            }
        }
    }
}
