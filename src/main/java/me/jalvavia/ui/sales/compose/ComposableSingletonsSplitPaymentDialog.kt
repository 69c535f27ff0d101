/*
 * Holds fixed pieces of Compose UI for the split payment dialog, each stored as a mutable
 * composable lambda field. Fields typed with a RowScope receiver fit row-shaped slots, and the
 * others take no receiver. They keep no state of their own and only read MaterialTheme and string
 * resources when composed.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.jalvavia.R
import me.jalvavia.ui.common.AppIcons

/** Shared composable content used by the split payment dialog. */
internal object `ComposableSingletons$SplitPaymentDialogKt` {
  /**
   * The string resource is resolved at composition, so the label follows the current locale.
   */
  internal var lambda_1: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.text_)
    )
  }

  /**
   * onPrimary is the theme color for content drawn on a primary-colored surface.
   */
  internal var lambda_2: @Composable RowScope.() -> Unit = {
    Text(
        text = "\u20ac",
        color = MaterialTheme.colorScheme.onPrimary
    )
  }

  /**
   * Identical content to lambda_2, kept as a separate field.
   */
  internal var lambda_3: @Composable RowScope.() -> Unit = {
    Text(
        text = "\u20ac",
        color = MaterialTheme.colorScheme.onPrimary
    )
  }

  /**
   * The 0.3 alpha draws the outline color at 30 percent opacity, giving a fainter line.
   */
  internal var lambda_4: @Composable () -> Unit = {
    Divider(
        color = MaterialTheme.colorScheme
          .outline.copy(alpha = .3f)
    )
  }

  /**
   * The resource-based contentDescription lets screen readers announce the icon.
   */
  internal var lambda_5: @Composable () -> Unit = {
    Icon(
        imageVector = AppIcons.delete,
        contentDescription = stringResource(R.string.remove),
        tint = MaterialTheme.colorScheme.error
    )
  }

  /**
   * No explicit color is set, so the color comes from the bodyLarge style or the ambient content
   * color.
   */
  internal var lambda_6: @Composable () -> Unit = {
    Text(
        text = "\u20ac",
        style = MaterialTheme.typography
          .bodyLarge
    )
  }

  /**
   * maxLines = 1 keeps the label from wrapping, and Text's default overflow clips any excess.
   */
  internal var lambda_7: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.split_fill_remaining),
        maxLines = 1
    )
  }
}
