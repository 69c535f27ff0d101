/*
 * Hosts the tables screen. Choosing a table starts the invoice activity with that table's id,
 * label and section in the intent extras, and back navigation finishes this activity.
 */
package me.jalvavia.ui.tables.compose

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import me.jalvavia.ui.auth.compose.theme.SavedLookTheme
import me.jalvavia.ui.common.BaseComposeActivity
import me.jalvavia.ui.sales.compose.InvoiceComposeActivity

/** Stolovi: the tables screen; a table opens the sales screen in table mode. */
class TablesComposeActivity : BaseComposeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SavedLookTheme { TablesNavHost(onNavigateBack = { finish() }) } }
    }
}

/** Shows the tables screen; choosing a table opens its invoice. */
@Composable
private fun TablesNavHost(onNavigateBack: () -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    TablesScreen(
        onNavigateBack = onNavigateBack,
        onOpenTable = { table ->
            context.startActivity(
                android.content.Intent(context, InvoiceComposeActivity::class.java).apply {
                    // These extra keys must match the names the invoice screen reads.
                    putExtra("table_id", table.id)
                    putExtra("table_label", table.label)
                    putExtra("section_id", table.sectionId)
                }
            )
        },
    )
}
