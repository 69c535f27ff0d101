package me.jalvavia.ui.reports

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import me.jalvavia.ui.auth.compose.theme.SavedLookTheme
import me.jalvavia.ui.common.BaseComposeActivity

/** Izvještaji: the reports screen. */
class ReportsComposeActivity : BaseComposeActivity() {
    private val viewModel: ReportsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SavedLookTheme { ReportsScreen(viewModel, onNavigateBack = { finish() }) } }
    }
}
