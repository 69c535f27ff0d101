package me.jalvavia.ui.auth.compose

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import me.jalvavia.JalvaViaApplication
import me.jalvavia.ui.auth.compose.theme.SavedLookTheme
import me.jalvavia.ui.common.BaseComposeActivity
import me.jalvavia.ui.common.atlasEdgeToEdge
import me.jalvavia.ui.lezaljke.LezaljkeComposeActivity
import me.jalvavia.ui.main.compose.MainComposeActivity
import me.jalvavia.ui.sales.compose.InvoiceComposeActivity
import me.jalvavia.ui.tables.compose.TablesComposeActivity

/**
 * Prijava: hosts [AuthFlow]. On success it opens the page the session's navigation settings name
 * for after login ("admin" = Početna), with Početna beneath it, and finishes.
 */
class LoginComposeActivity : BaseComposeActivity() {

    /** The sign-in screen is where a signed-out user belongs; sending it to Početna would loop. */
    override val redirectToMainOnTerminalInactive = false

    private val viewModel: AuthViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        atlasEdgeToEdge()
        setContent {
            SavedLookTheme {
                AuthFlow(viewModel = viewModel, onSuccess = { openAfterLogin() })
            }
        }
    }

    private fun openAfterLogin() {
        val page = when (JalvaViaApplication.getInstance().sessionManager.getAfterLogin()) {
            "tables" -> TablesComposeActivity::class.java
            "sales" -> InvoiceComposeActivity::class.java
            "lezaljke" -> LezaljkeComposeActivity::class.java
            else -> null
        }
        startActivity(Intent(this, MainComposeActivity::class.java))
        page?.let { startActivity(Intent(this, it)) }
        finish()
    }
}

/**
 * The auth flow: e-mail and password, then a company, then a terminal, then a PIN. Shows the
 * screen for the current [AuthState], calls [onSuccess] once the state reaches
 * [AuthState.Success], and overlays the terminal switch guard dialog on whichever screen is
 * showing.
 */
@Composable
fun AuthFlow(
    viewModel: AuthViewModel,
    onSuccess: () -> Unit
) {
    val authState by viewModel.authState.collectAsState()

    // Keyed on authState, so the effect restarts only when the state changes. onSuccess runs once
    // each time Success is entered, not on every recomposition.
    LaunchedEffect(authState) {
        if (authState is AuthState.Success) {
            onSuccess()
        }
    }

    // Binding the state to a local lets each branch smart-cast it. The delegated authState
    // property cannot be smart-cast.
    when (val state = authState) {
        is AuthState.Loading -> LoadingScreen()
        is AuthState.EmailPassword -> EmailPasswordScreen(
            state = state,
            onLogin = { email, password -> viewModel.login(email, password) }
        )
        is AuthState.CompanyPicker -> {
            // Collected inside this branch, so the search query is only observed while the company
            // picker is showing.
            val companySearchQuery by viewModel.companySearchQuery.collectAsState()
            CompanyPickerScreen(
                companies = state.companies,
                onSelectCompany = { viewModel.selectCompany(it) },
                isLoading = state.isLoading,
                searchQuery = companySearchQuery,
                onSearchChange = { viewModel.searchCompanies(it) },
                onBack = { viewModel.goBackToEmailPassword() },
                signedInEmail = viewModel.signedInEmail()
            )
        }
        is AuthState.TerminalPicker -> TerminalPickerScreen(
            terminals = state.terminals,
            canSkipPin = state.canSkipPin,
            onSelectTerminal = { viewModel.selectTerminalFromPicker(it) },
            onBack = { viewModel.goBackToEmailPassword() },
            companyName = viewModel.currentCompanyName(),
            signedInEmail = viewModel.signedInEmail(),
            lastUsedTerminalId = state.lastUsedTerminalId
        )
        is AuthState.PinLogin -> PinLoginScreen(
            terminal = state.terminal,
            fiscalCode = state.fiscalCode,
            error = state.error,
            onSubmit = { viewModel.loginWithPin(it) },
            availableTerminals = state.availableTerminals,
            companyName = state.companyName,
            // The back arrow to the terminal picker only shows when there is another
            // terminal to pick.
            onBack = if (state.availableTerminals.size > 1) {
                { viewModel.goBackToTerminalPicker() }
            } else null,
            onSwitchAccount = { viewModel.goBackToEmailPassword() },
            isSubmitting = state.submitting,
            wrongPin = state.wrongPin,
            unavailable = state.unavailable
        )
        is AuthState.Success -> LoadingScreen()
    }

    // Collected outside the screen branches so the dialog below renders above whichever
    // screen is currently showing.
    val switchGuard by viewModel.switchGuard.collectAsState()
    // Both flows are read on every composition, whatever screen is showing, so the dialog always
    // gets current values.
    val syncProgress by viewModel.syncProgress.collectAsState()

    TerminalSwitchGuardDialog(
        guard = switchGuard,
        syncProgress = syncProgress,
        onConfirmLeave = { viewModel.confirmDrainAndSwitch(it) },
        onDismiss = { viewModel.dismissSwitchGuard() }
    )
}
