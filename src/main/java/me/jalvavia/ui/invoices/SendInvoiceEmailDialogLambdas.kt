/*
 * Holds the icon and button-content lambdas the invoice email dialog uses to remove, show and add
 * recipients. Each one is created once and reused.
 */
package me.jalvavia.ui.invoices

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.common.AppIcons

internal object SendInvoiceEmailDialogLambdas {
    /**
     * This is the only icon here with a content description; the other two pass null.
     */
    val removeRecipientIcon: @Composable () -> Unit = { Icon(AppIcons.close, "Ukloni primaoca") }

    val emailIcon: @Composable () -> Unit = { Icon(AppIcons.email, null, tint = MaterialTheme.colorScheme.onSurfaceVariant) }

    /**
     * Places an 18 dp add icon 6 dp before its text inside the row.
     */
    val addRecipientLabel: @Composable RowScope.() -> Unit = { Icon(AppIcons.add, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("Dodaj primaoca") }
}
