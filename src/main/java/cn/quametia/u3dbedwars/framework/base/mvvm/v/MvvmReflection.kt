package cn.quametia.u3dbedwars.framework.base.mvvm.v

import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding

import java.lang.reflect.ParameterizedType

/**
 * The first type argument given to a superclass of this object that is a subclass of [bound],
 * such as the binding or view model class of a screen.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.typeArgument(bound: Class<*>): Class<T> {
    var type: Class<*> = javaClass
    while (true) {
        (type.genericSuperclass as? ParameterizedType)?.actualTypeArguments
            ?.firstOrNull { it is Class<*> && bound.isAssignableFrom(it) }
            ?.let { return it as Class<T> }
        type = type.superclass ?: error("$javaClass names no ${bound.simpleName}")
    }
}

/**
 * Gives the binding its lifecycle owner when the binding class has a `lifecycleOwner` property.
 */
internal fun ViewBinding.setLifecycleOwnerIfPresent(owner: LifecycleOwner) {
    javaClass.methods.firstOrNull {
        it.name == "setLifecycleOwner" && it.parameterTypes.size == 1 &&
            it.parameterTypes[0].isAssignableFrom(owner.javaClass)
    }?.invoke(this, owner)
}
