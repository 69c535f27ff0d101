/*
 * Holds fixed composable slot lambdas for the invoice detail screen: icons, an empty slot and a
 * one-line title. Each val is built once when the object initializes, so callers get the same
 * lambda instance every time.
 */
package me.jalvavia.ui.invoices

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import me.jalvavia.R
import me.jalvavia.ui.common.AppIcons

internal object InvoiceDetailScreenLambdas {
    val emailIcon: @Composable () -> Unit = { Icon(AppIcons.email, "Pošalji email") }

    /**
     * The error tint is read from the theme when the lambda runs, so it follows the current color
     * scheme.
     */
    val stornoIcon: @Composable () -> Unit = { Icon(AppIcons.delete, "Storniraj račun", tint = MaterialTheme.colorScheme.error) }

    val topBarBackIcon: @Composable () -> Unit = { Icon(AppIcons.back, stringResource(R.string.back)) }

    val emptySlot: @Composable () -> Unit = { }

    /**
     * Unlike backIcon, this one is fixed at 22 dp and tinted onSurfaceVariant.
     */
    val smallBackIcon: @Composable () -> Unit = { Icon(AppIcons.back, stringResource(R.string.back), Modifier.size(22.dp), MaterialTheme.colorScheme.onSurfaceVariant) }

    /**
     * A title too wide for one line is cut with an ellipsis.
     */
    val previewTitle: @Composable () -> Unit = { Text("Pregled računa", overflow = TextOverflow.Ellipsis, maxLines = 1) }

    val backIcon: @Composable () -> Unit = { Icon(AppIcons.back, stringResource(R.string.back)) }
}
