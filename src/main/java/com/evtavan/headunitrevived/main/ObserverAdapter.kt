/*
 * Wraps a lambda as a lifecycle Observer that forwards each value to it and exposes the lambda as
 * its function delegate.
 */
package com.evtavan.headunitrevived.main

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

fun <T> Observer(onChanged: (T) -> Unit): Observer<T> = ObserverAdapter(onChanged)

private class ObserverAdapter<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {
    override fun onChanged(value: T) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    // Two adapters are equal when they wrap the same function
    override fun equals(other: Any?): Boolean =
        if (other is Observer<*> && other is FunctionAdapter) getFunctionDelegate() == other.getFunctionDelegate() else false

    // Hashing the wrapped function keeps hashCode consistent with equals, so adapters around one
    // lambda hash alike.
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
