package me.jalvavia.ui.tables.compose

import androidx.compose.runtime.Composable
import me.jalvavia.ui.sales.compose.InvoiceComposeActivity

/** Shows the tables screen; choosing a table opens its invoice. */
@Composable
private fun TablesNavHost(onNavigateBack: () -> Unit) {
    // Read during composition so the click lambda below can start an activity later without
    // looking the context up again.
    val context = androidx.compose.ui.platform.LocalContext.current
    TablesScreen(
        onNavigateBack = onNavigateBack,
        onOpenInvoice = { table ->
            context.startActivity(
                android.content.Intent(context, InvoiceComposeActivity::class.java).apply {
                    // The extras are read back by these exact key strings on the receiving side,
                    // so any rename must be made there too.
                    putExtra("table_id", table.id)
                    putExtra("table_label", table.label)
                    putExtra("section_id", table.sectionId)
                }
            )
        },
    )
}
