package me.jalvavia.ui.contacts

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial holder for the shown search query; starts with no query. */
internal object ShownQueryState : () -> MutableState<String?> {
  /**
   * Each call makes a new state; null means no query shown yet.
   */
  override fun invoke(): MutableState<String?> = mutableStateOf(null)
}
