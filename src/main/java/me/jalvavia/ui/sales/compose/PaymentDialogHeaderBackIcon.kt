/*
 * Draws the back arrow as an object that is called like a composable function, holding the color
 * scheme and UI scale it needs.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import me.jalvavia.R
import me.jalvavia.ui.common.AppIcons

/** Back-arrow icon, sized by the UI scale and tinted onSurfaceVariant. */
@Suppress("ktlint:standard:filename")
private class PaymentDialogHeaderBackIcon(
  private val scheme: ColorScheme,
  private val uiScale: Float,
) {
  @Composable
  operator fun invoke() {
    // At a uiScale of 1.5 the icon is 33 dp square, and its content description comes from the
    // back string so screen readers name it.
    Icon(
      AppIcons.back,
      contentDescription = stringResource(R.string.back),
      modifier = Modifier.size((22 * uiScale).dp),
      tint = scheme.onSurfaceVariant,
    )
  }
}
