/*
 * Provides a single no-argument callback object whose invocation has no effect.
 */
package me.jalvavia.ui.tables.compose

import kotlin.jvm.internal.Lambda

/** Prazan handler dodira. */
private object HandleTapLambda : Lambda<Unit>(0), () -> Unit {
  override fun invoke() {}
}
