package me.jalvavia.ui.settings.salesscreen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial state of the sample cart toggle: shown. */
internal object SampleCartStateInitializer : () -> MutableState<Boolean> {
    /**
     * Each call creates a new independent state that starts true, shown.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}
