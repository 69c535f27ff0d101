package me.jalvavia.ui.sales.compose

/** Callback that ignores the value it gets. */
@Suppress("ktlint:standard:filename")
private object IgnoreLongValue : (Long) -> Unit {
  /**
   * A single shared object, so every caller passes the same instance.
   */
  override fun invoke(value: Long) {}
}
