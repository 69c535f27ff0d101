/*
 * Fills a button row with a small spinner and the printing text while a print is running, or with
 * the print icon and the print text otherwise. Both branches keep the same 8 dp gap between the
 * graphic and the text, so the label's layout stays steady when it switches.
 */
package me.jalvavia.ui.reports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.jalvavia.R
import me.jalvavia.ui.common.AppIcons

class PrintButtonLabel(private val isPrinting: Boolean) {
    @Composable
    fun RowScope.Content() {
        if (isPrinting) {
            // The spinner is 18 dp with a thin stroke and uses onPrimary, the content colour for a
            // primary background, so it sits in line with the text.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.reports_printing))
        } else {
            Icon(
                imageVector = AppIcons.print,
                contentDescription = null,
            )
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.invoice_print))
        }
    }
}
