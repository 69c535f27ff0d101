package me.jalvavia.ui.reports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.common.AppIcons

// Shared composable lambda instances used by the reports screen.
internal object ReportsScreenLambdas {

    /** The reports screen's top bar title. */
    internal val reportsTitle: @Composable () -> Unit = @Composable { Text("Izvještaji") }

    /** The room left under the last item of the report, clear of the system bars. */
    internal val bottomGapItem: @Composable LazyItemScope.() -> Unit = @Composable { Spacer(Modifier.height(24.dp)) }

    /** The back arrow of the reports top bar. */
    internal val backIcon: @Composable () -> Unit = @Composable { Icon(AppIcons.back, contentDescription = "Nazad") }

    /** The icon of the PDF preview button. */
    internal val previewIcon: @Composable () -> Unit = @Composable {
        Icon(AppIcons.document, contentDescription = null, modifier = Modifier.size(size = 18.dp))
    }

    /** The PDF preview's top bar title. */
    internal val previewTitle: @Composable () -> Unit = @Composable { Text("Pregled izvještaja") }

    /** [ReportsLabels.Close]. */
    internal val closeIcon: @Composable () -> Unit = @Composable { Icon(AppIcons.close, contentDescription = "Zatvori") }

    /** [ReportsLabels.OpenExternal]. */
    internal val openExternalIcon: @Composable () -> Unit = @Composable {
        Icon(AppIcons.openExternal, contentDescription = "Otvori u drugoj aplikaciji")
    }

    /**
     * This is a plain composable lambda with no composableLambdaInstance wrapper, so it has no
     * group key here.
     */
    internal val zoomOutIcon: @Composable () -> Unit = @Composable {
        // Screen readers announce the content description for this 24 dp icon.
        Icon(
            imageVector = AppIcons.remove,
            contentDescription = "Umanji",
            modifier = Modifier.size(size = 24.dp)
        )
    }

    internal val zoomInIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = AppIcons.add, contentDescription = "Uvećaj", modifier = Modifier.size(size = 24.dp))
    }

    /**
     * The RowScope receiver means this block can only be invoked inside a Row-like content slot.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = @Composable { Text("Zatvori") }
}
