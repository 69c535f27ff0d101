/*
 * Provides a spinner lambda for a column slot in the invoices activity. It is created once and
 * reused.
 */
package me.jalvavia.ui.invoices

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object InvoicesComposeActivityLambdas {
    /**
     * Indeterminate, because no progress value is passed.
     */
    val loadingSpinner: @Composable ColumnScope.() -> Unit = { CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp) }
}
