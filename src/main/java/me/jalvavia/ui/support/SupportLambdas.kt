/*
 * Holds one reusable composable lambda that shows the retry text as content of a RowScope.
 */
package me.jalvavia.ui.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal object SupportLambdas {
  internal val retryLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text("Pokušaj ponovo")
  }
}
