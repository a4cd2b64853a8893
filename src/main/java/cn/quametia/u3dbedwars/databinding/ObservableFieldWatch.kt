package cn.quametia.u3dbedwars.databinding

import android.os.Looper
import android.view.View

import androidx.databinding.Observable
import androidx.databinding.ObservableField

/**
 * Shows the field's value now and on each change, as a data-binding expression would; a change
 * made off the main thread is shown through [view]'s message queue.
 */
fun <T> ObservableField<T>.watch(view: View, show: (T?) -> Unit) {
    show(get())
    addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            if (Looper.myLooper() == Looper.getMainLooper()) show(get()) else view.post { show(get()) }
        }
    })
}
