package me.jalvavia.ui.settings

import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.auth.compose.theme.SavedLookTheme
import me.jalvavia.ui.common.BaseComposeActivity
import me.jalvavia.ui.common.guardAdminPage
import me.jalvavia.ui.sales.compose.logOutToSignIn
import me.jalvavia.ui.settings.salesscreen.SalesScreenEditor

/** The pages of Podešavanja; Back on a page returns to its [parent], and on HOME leaves. */
enum class SettingsDestination(val parent: SettingsDestination?) {
    HOME(null),
    APPEARANCE(HOME),
    SALES(HOME),
    PRINT(HOME),
    SYSTEM(HOME),
    COMPANY(SYSTEM),
    SALES_SCREEN(SALES),
    RECEIPT_LOOK(PRINT),
    REPORT_LOOK(PRINT),
    BUTTON_COLORS(APPEARANCE),
    DARK_COLORS(APPEARANCE),
}

/** Podešavanja: appearance, sales, printing and system settings, in the theme they set. */
class SettingsComposeActivity : BaseComposeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!guardAdminPage { it.podesavanja != false }) return
        val settingsManager = JalvaViaApplication.instance.settingsManager
        setContent {
            SavedLookTheme(settingsManager) {
                SettingsScreen(settingsManager, onClose = { finish() }, onLogout = { logout() })
            }
        }
    }

    /** Ends the app session as Početna does, and Prijava replaces every screen. */
    private fun logout() = logOutToSignIn(this)
}

/** Shows the current page; the pages move between each other through [SettingsDestination]. */
@Composable
fun SettingsScreen(settingsManager: SettingsManager, onClose: () -> Unit, onLogout: () -> Unit) {
    var page by rememberSaveable { mutableStateOf(SettingsDestination.HOME) }
    val back = { page.parent?.let { page = it } ?: onClose() }
    val open: (SettingsDestination) -> Unit = { page = it }
    // The sales-screen editor and the company form put their own guard for unsaved changes over this one.
    BackHandler(enabled = page != SettingsDestination.HOME) { back() }
    when (page) {
        SettingsDestination.HOME -> SettingsHomePage(settingsManager, open, back, onLogout)
        SettingsDestination.APPEARANCE -> AppearancePage(settingsManager, open, back)
        SettingsDestination.SALES -> SalesSettingsPage(settingsManager, open, back)
        SettingsDestination.PRINT -> PrintPage(settingsManager, open, back)
        SettingsDestination.SYSTEM -> SystemPage(settingsManager, open, back)
        SettingsDestination.COMPANY -> CompanySettingsScreen(onNavigateBack = back)
        SettingsDestination.SALES_SCREEN -> SalesScreenEditor(settingsManager, onClose = back)
        SettingsDestination.RECEIPT_LOOK -> ReceiptLookPage(settingsManager, back)
        SettingsDestination.REPORT_LOOK -> ReportLookPage(settingsManager, back)
        SettingsDestination.BUTTON_COLORS -> ButtonColorsPage(settingsManager, back)
        SettingsDestination.DARK_COLORS -> DarkColorsPage(settingsManager, back)
    }
}
