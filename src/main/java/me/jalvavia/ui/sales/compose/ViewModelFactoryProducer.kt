/*
 * Wraps the activity so its default factory can be passed as a producer function, fetched again on
 * each invoke.
 */
package me.jalvavia.ui.sales.compose

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

// Supplies the activity's default ViewModel factory.
class ViewModelFactoryProducer(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
