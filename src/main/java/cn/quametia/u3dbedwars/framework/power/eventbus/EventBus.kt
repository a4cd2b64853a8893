package cn.quametia.u3dbedwars.framework.power.eventbus

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.quametia.u3dbedwars.framework.power.Power
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Events go to the listeners of their class, a String to the listeners of that key. Callbacks run
 * on the main thread; a listener is dropped when its owner is destroyed.
 */
class EventBus {

    private class Listener(val key: Any, val callback: (Any?) -> Unit)

    private val listeners = CopyOnWriteArrayList<Listener>()

    fun <T> register(owner: LifecycleOwner, clazz: Class<T>, callback: (T?) -> Unit) {
        add(owner, clazz) { callback(clazz.cast(it)) }
    }

    fun register(owner: LifecycleOwner, key: String, callback: (Any?) -> Unit) {
        add(owner, key, callback)
    }

    private fun add(owner: LifecycleOwner, key: Any, callback: (Any?) -> Unit) {
        val listener = Listener(key, callback)
        listeners.add(listener)
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) listeners.remove(listener)
        })
    }

    fun postEvent(event: Any) {
        val key = if (event is String) event else event.javaClass
        Power.threadPool.postMainThread {
            listeners.filter { it.key == key }.forEach { it.callback(event) }
        }
    }

    /**
     * The app runs in one process, so this is a key event there.
     */
    fun postAcrossProcess(key: String) = postEvent(key)
}
