/*
 * Returns the activity's ViewModelStore on each invocation, for use as a store-producer function.
 */
package com.evtavan.headunitrevived.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke() = activity.viewModelStore
}
