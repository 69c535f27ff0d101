/*
 * Each call returns a new MutableState starting at false, so callers never share one open flag.
 */
package me.jalvavia.ui.settings.salesscreen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ColorRowOpenState : Function0<MutableState<Boolean>> {
  override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
