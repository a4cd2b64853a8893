package cn.quametia.u3dbedwars.ui.welcome.task

/**
 * Runs the welcome init tasks one after another on the main thread, each moving the progress
 * through its range, then calls the init callback.
 */
object InitProgressTaskManager {

    private val tasks = ArrayDeque<InitProgressTask>()
    private var current: InitProgressTask? = null
    private var onAllFinished: (() -> Unit)? = null

    fun init(onAllFinished: () -> Unit) {
        release()
        this.onAllFinished = onAllFinished
    }

    fun addTask(task: InitProgressTask) {
        tasks.addLast(task)
    }

    fun start() {
        if (current == null) next()
    }

    fun release() {
        tasks.clear()
        current = null
        onAllFinished = null
    }

    internal fun onTaskFinished(task: InitProgressTask) {
        // A task of a released run finishing late is ignored.
        if (task !== current) return
        task.fragment.setProgress(task.progressEnd)
        next()
    }

    private fun next() {
        val task = tasks.removeFirstOrNull()
        current = task
        if (task == null) {
            val callback = onAllFinished
            onAllFinished = null
            callback?.invoke()
            return
        }
        task.fragment.setProgress(task.progressStart)
        task.run()
    }
}
