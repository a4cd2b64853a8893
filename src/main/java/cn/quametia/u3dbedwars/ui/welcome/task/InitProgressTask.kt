package cn.quametia.u3dbedwars.ui.welcome.task

import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.ui.welcome.WelcomeFragment

/**
 * One welcome-screen init step. [InitProgressTaskManager] shows [progressStart] and calls [run];
 * the task calls [finish] (from any thread) when it is done, which shows [progressEnd] and goes on
 * with the next task.
 */
abstract class InitProgressTask(
    val fragment: WelcomeFragment,
    val progressStart: Int,
    val progressEnd: Int
) {

    abstract fun run()

    protected fun finish() {
        Power.threadPool.postMainThread { InitProgressTaskManager.onTaskFinished(this) }
    }
}
