/*
 * Returns the activity's ViewModel store through a function object, reading it anew on each
 * invoke.
 */
package me.jalvavia.ui.sales.compose

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
