package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Creates the state holding the last drawn layout; null until one is drawn.
object DrawnStateFactory : () -> MutableState<Boolean?> {
    /**
     * Each call makes a new state, so callers never share one.
     */
    override fun invoke(): MutableState<Boolean?> = mutableStateOf(null)
}
