package cn.quametia.u3dbedwars.framework.base.mvvm.v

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
