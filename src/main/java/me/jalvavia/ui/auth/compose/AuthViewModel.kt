package me.jalvavia.ui.auth.compose

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.model.Terminal
import me.jalvavia.data.model.auth.Company
import me.jalvavia.data.remote.PersistentCookieJar
import me.jalvavia.data.remote.AuthService
import me.jalvavia.data.remote.isPreAppSessionDead
import me.jalvavia.data.remote.parseApiErrorCode
import me.jalvavia.data.sync.AuthFlowService
import me.jalvavia.data.sync.OutboxProcessor
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.observability.ApprovalObservability
import me.jalvavia.util.terminal.TerminalManager

/**
 * ViewModel for the Authentication flow.
 * Manages login state, session data, and authentication actions.
 *
 * Optimized: All heavy operations run on IO thread to prevent UI lag.
 */
class AuthViewModel(application: Application) : AndroidViewModel(application) {

    internal val authService: AuthService = JalvaViaApplication.getInstance().apiClient.authService
    internal val sessionManager: SessionManager = JalvaViaApplication.getInstance().sessionManager
    private val terminalManager: TerminalManager = JalvaViaApplication.getInstance().terminalManager
    private val cookieJar: PersistentCookieJar = JalvaViaApplication.getInstance().apiClient.cookieJar

    /**
     * The state stays Loading until init decides the route. Asynchronous routes keep it until
     * their fetch posts.
     */
    internal val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    // Tax number of the company picked in the company picker
    private var selectedCompanyTaxId: String? = null

    // Store available terminals for back navigation
    private var cachedTerminals: List<Terminal> = emptyList()

    private var companySearchJob: Job? = null

    // The in-flight company list request; a newer fetch cancels it.
    private var companyFetchJob: Job? = null

    // Current company search query, exposed to the company picker.
    private val _companySearchQuery = MutableStateFlow("")
    val companySearchQuery: StateFlow<String> = _companySearchQuery.asStateFlow()

    // Email typed on the login screen, kept in memory only.
    internal var typedEmail: String = ""

    // Remembers the last terminal used per schema, to highlight it in the picker.
    private val lastTerminalMemory = LastTerminalMemory(application)

    // Stored session expired message to show on email/password screen
    private var sessionExpiredMessage: String? = null

    // Outbox sync progress, exposed to the UI.
    val syncProgress: StateFlow<OutboxProcessor.SyncProgress> =
        JalvaViaApplication.getInstance().outboxProcessor.syncProgress

    // Mid-session terminal switch guard. Non-null while a guard modal is up;
    // null once the switch committed or was cancelled.
    internal val _switchGuard = MutableStateFlow<TerminalSwitchGuard?>(null)
    val switchGuard: StateFlow<TerminalSwitchGuard?> = _switchGuard.asStateFlow()

    init {
        val isLoggedIn = sessionManager.isLoggedIn()
        val isPreApp = sessionManager.isPreAppState()

        // Get session expired message before clearing state
        sessionExpiredMessage = sessionManager.consumeSessionExpiredMessage()

        // Label of the startup routing decision, used by the log and the breadcrumb.
        val startupDecision = when {
            isLoggedIn -> "Success(alreadyLoggedIn)"
            isPreApp -> "preApp(${sessionManager.getPreAppSource().name})"
            else -> "EmailPassword(noSession)"
        }

        // Check if user is already logged in
        if (isLoggedIn) {
            _authState.value = AuthState.Success
            ApprovalObservability.report("resume-109")
        } else if (isPreApp) {
            // Pre-app state: route by how the user got here
            navigateBasedOnPreAppSource()
        } else {
            // No session — show login
            _authState.value = AuthState.EmailPassword(sessionExpiredMessage)
        }

        val currentState = sessionManager.getState()
        val hasToken = sessionManager.getAccessToken() != null
        val hasTerminal = sessionManager.getSelectedTerminal() != null
        FileLogger.i("AuthViewModel", "AUTH_INIT decision=$startupDecision (state=$currentState, hasToken=$hasToken, hasTerminal=$hasTerminal)")

        // Bugsnag breadcrumb mirrors FileLogger. Guarded so a missing Bugsnag never breaks auth.
        try {
            Bugsnag.leaveBreadcrumb(
                "AuthViewModel init",
                mapOf(
                    "decision" to startupDecision,
                    "isLoggedIn" to isLoggedIn.toString(),
                    "isPreApp" to isPreApp.toString(),
                    "state" to (currentState ?: "null"),
                    "hasToken" to hasToken.toString(),
                    "hasTerminal" to hasTerminal.toString()
                ),
                BreadcrumbType.STATE
            )
        } catch (e: Exception) {
            // Bugsnag not initialized - silently continue
        }
    }

    /**
     * STEP 1: Login with email + password.
     * Ignored while a login is already submitting.
     */
    fun login(email: String, password: String) {
        if (email.isBlank() || password.isBlank()) {
            // A blank email or password never reaches the network. The typed email is kept in the
            // form.
            _authState.value = AuthState.EmailPassword("Email i lozinka su obavezni", email)
            return
        }
        val current = _authState.value
        // A second submit is ignored while the first is in flight. The blank check above runs
        // first.
        if (current is AuthState.EmailPassword && current.submitting) return

        // Kept so later failures in fetchCompanies and in the session-expired route can refill the
        // email field.
        typedEmail = email

        _authState.value = AuthState.EmailPassword(
            email = email,
            submitting = true
        )

        viewModelScope.launch(Dispatchers.IO) {
            doLogin(email, password)
        }
    }

    /**
     * Posts a login failure on the email/password screen, keeping the email.
     * The message and the failure class are derived from the HTTP status.
     */
    internal suspend fun showLoginFailure(
        email: String?,
        httpStatus: Int?,
        serverMessage: String?,
        networkErrorType: NetworkErrorHandler.ErrorType? = null
    ) {
        // A null status means no HTTP response was received.
        val failure = classifyLoginFailure(httpStatus)
        FileLogger.w(
            "AuthViewModel",
            "LOGIN_FAILED class=$failure (http=${httpStatus ?: "none"}${networkErrorType?.let { ", net=$it" } ?: ""}) — email kept, password ${if (failure == LoginFailure.REJECTED) "cleared, reason under the password" else "kept, amber note, Prijavi se retries"}"
        )
        withContext(Dispatchers.Main) {
            _authState.value = AuthState.EmailPassword(
                loginFailureMessage(failure, httpStatus, serverMessage, networkErrorType),
                email.orEmpty(),
                failure
            )
        }
    }

    /**
     * Search the company list; a blank query fetches the full list.
     */
    fun searchCompanies(query: String) {
        // Published before the debounce so the search field shows the typed text at once, even
        // though the fetch waits.
        _companySearchQuery.value = query
        // Cancelling stops only a search still in its 300 ms wait. Once fetchCompanies has been
        // called, the request runs in its own coroutine, which the next fetchCompanies call
        // cancels so an older response cannot post over a newer one.
        companySearchJob?.cancel()
        companySearchJob = viewModelScope.launch {
            // Debounce typing
            delay(300)
            // A blank or whitespace-only query becomes null, which asks the server for the
            // unfiltered list.
            fetchCompanies(searchQuery = query.ifBlank { null })
        }
    }

    /**
     * Fetch the company list from the server and show the company picker.
     * Any failure goes back to the email/password screen.
     */
    internal fun fetchCompanies(searchQuery: String? = null) {
        companyFetchJob?.cancel()
        companyFetchJob = viewModelScope.launch(Dispatchers.IO) {
            // Captured so rows already shown stay visible while loading. Coming from any other
            // screen, the list starts empty.
            val previousState = _authState.value
            withContext(Dispatchers.Main) {
                _authState.value = AuthState.CompanyPicker(
                    companies = (previousState as? AuthState.CompanyPicker)?.companies ?: emptyList(),
                    isLoading = true
                )
            }

            try {
                val call = authService.getCompanies(searchQuery)
                val response = call.execute()

                if (response.isSuccessful && response.body() != null) {
                    // Safe to dereference because the body was checked non-null just above.
                    val companies = response.body()!!.data
                    // Only logged for the unfiltered list; n=0 stays quiet.
                    if (searchQuery == null) {
                        val readAlike = companiesReadingAlike(companies).size
                        if (readAlike > 0) FileLogger.i(
                            "AuthViewModel",
                            "COMPANY_PICKER shown n=${companies.size} readAlike=$readAlike — those rows show their schema"
                        )
                    }
                    withContext(Dispatchers.Main) {
                        _authState.value = AuthState.CompanyPicker(
                            companies = companies,
                            isLoading = false
                        )
                    }
                } else {
                    FileLogger.w("AuthViewModel", "fetchCompanies rejected — back to email/password (http=${response.code()})")
                    withContext(Dispatchers.Main) {
                        // A rejected company list sends the user back to email/password with the
                        // typed email, classified by the HTTP code.
                        val failure = classifyLoginFailure(response.code())
                        _authState.value = AuthState.EmailPassword(
                            loginFailureMessage(failure, response.code(), null, null),
                            typedEmail,
                            failure
                        )
                    }
                }
            } catch (e: Exception) {
                FileLogger.w("AuthViewModel", "fetchCompanies network error — back to email/password (${e.javaClass.simpleName})")
                val networkError = NetworkErrorHandler.parseException(e)
                withContext(Dispatchers.Main) {
                    // No HTTP status is available here, so the failure is classified as having no
                    // response.
                    val failure = classifyLoginFailure(null)
                    _authState.value = AuthState.EmailPassword(
                        loginFailureMessage(failure, null, null, networkError.errorType),
                        typedEmail,
                        failure
                    )
                }
            }
        }
    }

    /**
     * STEP 2: User selects company. All heavy work runs on IO thread.
     */
    fun selectCompany(company: Company) {
        // Persisted before the network call so provisioning can still read the tax number after
        // the in-memory value is gone.
        selectedCompanyTaxId = company.taxNumber
        sessionManager.saveCompanyTaxNumber(company.taxNumber)
        sessionManager.saveCompanyName(company.name)
        Log.i("AuthViewModel", "Selected company: ${company.name}, taxId: ${company.taxNumber}")

        // Run network call on IO thread to prevent UI freeze
        viewModelScope.launch(Dispatchers.IO) {
            selectCompanyWork(company)
        }
    }

    /**
     * Fetch available terminals and route to the next auth screen.
     * On a rejection or network error, falls back to the terminal cached for
     * offline PIN login when possible.
     */
    internal fun fetchTerminals() {
        viewModelScope.launch(Dispatchers.IO) {
            // An empty, loading picker is shown while the terminals are fetched.
            withContext(Dispatchers.Main) {
                _authState.value = AuthState.TerminalPicker(
                    terminals = emptyList(),
                    canSkipPin = false,
                    isLoading = true
                )
            }

            when (val result = JalvaViaApplication.getInstance().authFlowService.fetchAvailableTerminals()) {
                is AuthFlowService.TerminalsResult.Success -> {
                    val terminals = result.terminals
                    val canSkipPin = result.canSkipPin

                    // The full list is kept, including unusable terminals, for the PIN screen's
                    // switch list.
                    cachedTerminals = terminals
                    // Only terminals usable on this device count for the single-terminal skip.
                    val usable = terminals.filter { isUsableOnThisDevice(it) }
                    val isPowerUser = sessionManager.isPowerUser()
                    val preAppSource = sessionManager.getPreAppSource()

                    if (usable.size == 1) {
                        val terminal = usable[0]
                        // For a single usable terminal, the picker is shown only to a non-power
                        // user who can skip the PIN and whose pre-app source is not LOGIN. For
                        // example, canSkipPin=true with source=LOGOUT shows the picker, and
                        // canSkipPin=false always skips it.
                        val shouldSkipTerminalPicker = isPowerUser ||
                                (canSkipPin && preAppSource == SessionManager.PreAppSource.LOGIN) ||
                                !canSkipPin

                        withContext(Dispatchers.Main) {
                            if (shouldSkipTerminalPicker) {
                                commitSelectTerminal(terminal)
                            } else {
                                // The picker receives all terminals, unusable ones included. Only
                                // the skip decision uses the usable subset.
                                showTerminalPicker(terminals, canSkipPin)
                            }
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            showTerminalPicker(terminals, canSkipPin)
                        }
                    }
                }
                is AuthFlowService.TerminalsResult.PlatformDrift -> {
                    withContext(Dispatchers.Main) { showPlatformDrift() }
                }
                is AuthFlowService.TerminalsResult.Rejected -> {
                    // The dead-session check must come before the offline fallback. Otherwise an
                    // expired pre-app session would land on a PIN screen that cannot authenticate.
                    if (isPreAppSessionDead(result.httpStatus, result.errorCode, sessionManager.lastRefreshRejected)) {
                        withContext(Dispatchers.Main) {
                            routeToEmailPasswordSessionExpired("fetchTerminals", result.httpStatus, result.errorCode, null)
                        }
                        return@launch
                    }
                    // Offline-PIN fallback: offer the terminal cached on this device.
                    if (fallbackToCachedTerminalForPin("HTTP ${result.httpStatus}")) return@launch
                    withContext(Dispatchers.Main) { showRejectedFallback(result) }
                }
                is AuthFlowService.TerminalsResult.NetworkError -> {
                    // Offline-PIN fallback: offer the terminal cached on this device.
                    if (fallbackToCachedTerminalForPin(result.message)) return@launch
                    withContext(Dispatchers.Main) { showNetworkErrorFallback(result) }
                }
            }
        }
    }

    internal fun showTerminalPicker(terminals: List<Terminal>, canSkipPin: Boolean) {
        val usableCount = terminals.count { isUsableOnThisDevice(it) }
        // Last used terminal is only offered if it is still in the list and usable.
        val lastUsed = lastTerminalMemory.recall(sessionManager.getSchemaName())
            ?.takeIf { id -> terminals.any { it.id == id && isUsableOnThisDevice(it) } }

        // Folded means terminals that are listed but not usable here, for example 5 listed with 3
        // usable gives folded=2.
        val folded = terminals.size - usableCount
        val reasons = terminals.mapNotNull { unusableReason(it) }
        val deleted = reasons.count { it == UnusableReason.DELETED }
        val inactive = terminals.filter { unusableReason(it) == UnusableReason.INACTIVE }.map { terminalInactiveReason(it) }
        val licenceExpired = inactive.count { it == InactiveReason.LICENCE_EXPIRED }
        val notYetActive = inactive.count { it == InactiveReason.NOT_YET_ACTIVE }
        // Counts inactive terminals for which no inactive reason could be determined.
        val inactiveNoReason = inactive.count { it == null }
        FileLogger.i(
            "AuthViewModel",
            "TERMINAL_PICKER shown usable=$usableCount folded=$folded deleted=$deleted licenceExpired=$licenceExpired notYetActive=$notYetActive inactiveNoReason=$inactiveNoReason lastUsed=${lastUsed?.let { "known" } ?: "unknown"}"
        )

        _authState.value = AuthState.TerminalPicker(
            terminals = terminals,
            canSkipPin = canSkipPin,
            lastUsedTerminalId = lastUsed
        )
    }

    /**
     * Commit the selected terminal and continue the login flow:
     * power users select directly, PIN-skip users log in directly,
     * everyone else goes to the PIN screen.
     */
    internal fun commitSelectTerminal(terminal: Terminal) {
        // Saved and remembered before branching, so all three paths below persist the choice.
        sessionManager.saveSelectedTerminal(terminal)
        lastTerminalMemory.record(sessionManager.getSchemaName(), terminal.id)
        JalvaViaApplication.getInstance().settingsManager
            .seedHideLogoOnCompact(terminal.uiSettings?.invoice?.hideLogoOnCompact)

        val isPowerUser = sessionManager.isPowerUser()
        val canSkipPin = sessionManager.canSkipPin()
        // Power user is checked first and takes precedence over PIN skip.
        if (isPowerUser) {
            performSelectTerminal(terminal)
        } else if (canSkipPin) {
            performDirectLogin(terminal)
        } else {
            _authState.value = AuthState.PinLogin(
                terminal,
                sessionManager.getFiscalCode() ?: "",
                availableTerminals = cachedTerminals,
                companyName = sessionManager.getCompanyName()
            )
        }
    }

    /**
     * Read from the application on every access rather than held as a field.
     */
    internal val outboxProcessor: OutboxProcessor
        get() = JalvaViaApplication.getInstance().outboxProcessor

    /**
     * User selected a terminal in the picker. The outbox is checked first;
     * the switch is committed or the guard modal is raised depending on the
     * verdict. Fails open (commit) if the check itself fails.
     */
    fun selectTerminalFromPicker(terminal: Terminal) {
        // One guard in flight at a time.
        if (guardJob?.isActive == true) {
            FileLogger.w("SwitchGuard", "[SwitchGuard] picker tap IGNORED — guard already running (target=${terminal.id}/${terminal.fiscalCode})")
            return
        }
        guardJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val check = outboxProcessor.isSwitchBlocked(terminal.fiscalCode, terminal.id)
                val msg = "[SwitchGuard] picker select target=${terminal.id}/${terminal.fiscalCode} " +
                    "verdict=${if (check.blocked) "BLOCKED" else "ALLOW"} blocking=${check.blockingCount} " +
                    "awaitingFic=${check.awaitingFicCount} rejected=${check.rejectedCount}"
                Log.i("SwitchGuard", msg)
                FileLogger.i("SwitchGuard", msg)
                // The verdict is applied on Main, where dismissSwitchGuard also runs.
                withContext(Dispatchers.Main) { applySwitchVerdict(check, terminal) }
            } catch (e: CancellationException) {
                // Cancellation must propagate and must not fail open.
                throw e
            } catch (e: Exception) {
                val msg = "[SwitchGuard] isSwitchBlocked FAILED — failing OPEN (commit) for target=${terminal.id}/${terminal.fiscalCode}"
                Log.e("SwitchGuard", msg, e)
                FileLogger.e("SwitchGuard", msg, e)
                try { Bugsnag.notify(e) } catch (_: Exception) {}
                // If the outbox check itself fails, the switch is committed anyway instead of
                // leaving the operator stuck on the picker.
                withContext(Dispatchers.Main) { commitSelectTerminal(terminal) }
            }
        }
    }

    /**
     * Switch the terminal shown on the PIN screen.
     */
    fun switchTerminal(terminal: Terminal) {
        // Unlike commitSelectTerminal, this does not update the last-terminal memory.
        sessionManager.saveSelectedTerminal(terminal)
        JalvaViaApplication.getInstance().settingsManager
            .seedHideLogoOnCompact(terminal.uiSettings?.invoice?.hideLogoOnCompact)

        val currentState = _authState.value
        // The screen is updated only while it is the PIN screen. Otherwise the choice is saved
        // silently.
        if (currentState is AuthState.PinLogin) {
            _authState.value = currentState.copy(terminal = terminal, error = null)
        }
    }

    /**
     * Go back to the Terminal Picker from PIN screen.
     * Fetches fresh terminal list from API.
     */
    fun goBackToTerminalPicker() {
        fetchTerminals()
    }

    /**
     * Go back to the Email/Password step. Clears the pre-app session and the typed email.
     */
    fun goBackToEmailPassword() {
        // The breadcrumb is left before clearAllSessions, while the schema and permission group
        // are still readable.
        try {
            val currentSchema = sessionManager.getSchemaName()
            // Guarded so a missing Bugsnag never breaks auth.
            Bugsnag.leaveBreadcrumb(
                "User tapped Back to Login (clears pre-app session)",
                mapOf(
                    "schemaName" to (currentSchema ?: "unknown"),
                    "permissionGroupId" to sessionManager.getPermissionGroupId().toString()
                ),
                BreadcrumbType.USER
            )
        } catch (e: Exception) {
            // Bugsnag not initialized - silently continue
        }

        // The session is cleared first and the email field is reset, so the login screen opens
        // empty with no message.
        sessionManager.clearAllSessions()
        typedEmail = ""
        _authState.value = AuthState.EmailPassword()
    }

    /** Company name of the current session. */
    fun currentCompanyName(): String? = sessionManager.getCompanyName()

    /** Email of the signed-in user. */
    fun signedInEmail(): String? = sessionManager.getEmail()

    /**
     * Login with PIN. All heavy work on IO thread.
     */
    fun loginWithPin(pin: String) {
        val currentState = _authState.value
        if (currentState !is AuthState.PinLogin) return

        // Guard: ignore double-submit taps while a login is in flight.
        if (currentState.submitting) return

        // Clear any prior banners.
        val pendingState = currentState.copy(
            error = null,
            submitting = false,
            wrongPin = false,
            unavailable = false
        )

        // An empty PIN shows an error without any network call.
        if (pin.isEmpty()) {
            _authState.value = pendingState.copy(error = "Unesite PIN")
            return
        }

        _authState.value = pendingState.copy(submitting = true)

        viewModelScope.launch(Dispatchers.IO) {
            loginWithPinWork(pin, pendingState)
        }
    }

    // ============== Helper functions for IO operations ==============

    private fun performSelectTerminal(terminal: Terminal) {
        viewModelScope.launch(Dispatchers.IO) {
            performSelectTerminalWork(terminal)
        }
    }

    private fun performDirectLogin(terminal: Terminal) {
        viewModelScope.launch(Dispatchers.IO) {
            performDirectLoginWork(terminal)
        }
    }

    /**
     * Routes a user in "pre-app" state by how they got there, and logs the
     * AUTH_ROUTE decision.
     */
    private fun navigateBasedOnPreAppSource() {
        val source = sessionManager.getPreAppSource()
        val isPowerUser = sessionManager.isPowerUser()
        val canSkipPin = sessionManager.canSkipPin()
        val cachedTerminal = sessionManager.getSelectedTerminal()

        val destination: String
        // The branches are checked in order. TERMINAL_RESELECT wins for every user, and the
        // narrowest LOGOUT case comes before the broader ones. A power user coming from LOGOUT
        // gets email/password, while a power user from any other source gets the company picker.
        when {
            // TERMINAL_RESELECT: user tapped "back to terminal picker" on PinScreen
            source == SessionManager.PreAppSource.TERMINAL_RESELECT -> {
                destination = "TerminalPicker(reselect)"
                fetchTerminals()
            }
            // LOGOUT + non-power + no PIN skip + cached terminal → PinScreen
            source == SessionManager.PreAppSource.LOGOUT && !isPowerUser && !canSkipPin && cachedTerminal != null -> {
                // This is reached only when a LOGOUT user is not a power user, cannot skip the
                // PIN, and has a saved terminal.
                destination = "PinScreen"
                fetchTerminalsForPinScreen(cachedTerminal)
            }
            // LOGOUT + non-power (no terminal yet OR PIN skip available) → check terminals
            source == SessionManager.PreAppSource.LOGOUT && !isPowerUser -> {
                destination = "TerminalPicker"
                fetchTerminals()
            }
            // LOGOUT + power user → email/password
            source == SessionManager.PreAppSource.LOGOUT -> {
                destination = "EmailPassword"
                // The stored session-expired message, if any, is shown here as well.
                _authState.value = AuthState.EmailPassword(sessionExpiredMessage)
            }
            isPowerUser -> {
                destination = "CompanyPicker"
                fetchCompanies()
            }
            else -> {
                destination = "TerminalPicker"
                fetchTerminals()
            }
        }

        FileLogger.i("AuthViewModel", "AUTH_ROUTE source=${source.name} destination=$destination (isPowerUser=$isPowerUser, canSkipPin=$canSkipPin, hasTerminal=${cachedTerminal != null}, permissionGroupId=${sessionManager.getPermissionGroupId()})")

        // Bugsnag breadcrumb mirrors FileLogger. Guarded so a missing Bugsnag never breaks auth.
        try {
            val currentSchema = sessionManager.getSchemaName()
            Bugsnag.leaveBreadcrumb(
                "Auth navigation",
                mapOf(
                    "source" to source.name,
                    "destination" to destination,
                    "isPowerUser" to isPowerUser.toString(),
                    "canSkipPin" to canSkipPin.toString(),
                    "hasTerminal" to (cachedTerminal != null).toString(),
                    "permissionGroupId" to sessionManager.getPermissionGroupId().toString(),
                    "schemaName" to (currentSchema ?: "unknown")
                ),
                BreadcrumbType.NAVIGATION
            )
        } catch (e: Exception) {
            // Bugsnag not initialized - silently continue
        }
    }

    /**
     * Show the PIN screen for the saved terminal, fetching the terminal list on IO thread.
     * Network failures keep the PIN screen (offline PIN fallback applies);
     * a dead pre-app session routes to email/password.
     */
    private fun fetchTerminalsForPinScreen(savedTerminal: Terminal) {
        viewModelScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                // Loading is shown instead of an empty PIN screen until the terminal list
                // resolves.
                _authState.value = AuthState.Loading
            }

            val companyName = sessionManager.getCompanyName()

            var availableTerminals: List<Terminal> = emptyList()
            // Holds the HTTP status and error code, and is set only when the pre-app session is
            // judged dead.
            var reauthReject: Pair<Int, String?>? = null
            try {
                FileLogger.i("AuthViewModel", "fetchTerminalsForPinScreen START: savedTerminalId=${savedTerminal.id}, schema=${sessionManager.getSchemaName()}")
                val call = authService.getAvailableTerminals(null, "warehouse.businessUnit")
                // Bounded so a dead endpoint can't hang this path.
                call.timeout().timeout(8L, TimeUnit.SECONDS)
                val response = call.execute()
                FileLogger.i("AuthViewModel", "fetchTerminalsForPinScreen response: HTTP ${response.code()} success=${response.isSuccessful}")
                if (response.isSuccessful && response.body() != null) {
                    availableTerminals = response.body()!!.data.terminals
                } else {
                    // Reading the error body can throw. A failed read counts as no body, so the
                    // error code parses from null.
                    val errorBody = try {
                        response.errorBody()?.string()
                    } catch (e: Exception) {
                        null
                    }
                    // The logged body is cut to 200 characters.
                    FileLogger.w("AuthViewModel", "fetchTerminalsForPinScreen non-OK: HTTP ${response.code()}; body=${errorBody?.take(200)}")
                    val errorCode = parseApiErrorCode(errorBody)
                    if (isPreAppSessionDead(response.code(), errorCode, sessionManager.lastRefreshRejected)) {
                        reauthReject = response.code() to errorCode
                    }
                }
            } catch (e: Exception) {
                Log.w("AuthViewModel", "Failed to fetch terminals for PIN screen (network/offline): ${e.message}")
                FileLogger.w("AuthViewModel", "fetchTerminalsForPinScreen network error — keeping the PIN screen, offline PIN fallback applies (terminalId=${savedTerminal.id}, error=${e.javaClass.simpleName})")
            }

            // Copied into vals so the Main-thread block reads fixed values and reject can be
            // smart-cast.
            val reject = reauthReject
            val terminals = availableTerminals
            withContext(Dispatchers.Main) {
                // Only a dead-session rejection leaves the PIN screen. Any other non-OK status, or
                // a network error, falls through with the saved terminal.
                if (reject != null) {
                    routeToEmailPasswordSessionExpired("fetchTerminalsForPinScreen", reject.first, reject.second, savedTerminal.id)
                    return@withContext
                }
                // Prefers the server's fresh copy of the saved terminal and falls back to the
                // saved copy when the list is empty or no longer contains it.
                val resolvedTerminal = terminals.firstOrNull { it.id == savedTerminal.id } ?: savedTerminal
                _authState.value = AuthState.PinLogin(
                    resolvedTerminal,
                    resolvedTerminal.fiscalCode ?: "",
                    availableTerminals = terminals.ifEmpty { listOf(resolvedTerminal) },
                    companyName = companyName
                )
            }
        }
    }

    /**
     * Refills only the email typed in this ViewModel, so after a cold start the field stays empty.
     */
    internal fun routeToEmailPasswordSessionExpired(site: String, httpStatus: Int, errorCode: String?, terminalId: Int?) {
        FileLogger.w("AuthViewModel", "PIN_UNAVAILABLE_SESSION_EXPIRED routing to email/password — pre-app session dead, PIN login cannot authenticate (site=$site, http=$httpStatus, code=$errorCode, terminalId=$terminalId)")
        _authState.value = AuthState.EmailPassword(
            "Sesija je istekla. Prijavite se ponovo e-mailom i lozinkom.",
            typedEmail
        )
    }

    /**
     * Trigger hardware terminal provisioning IF the terminal isn't already provisioned.
     * Uses the selected company's tax number when one is known.
     */
    internal fun triggerProvisioningIfNeeded() {
        if (!terminalManager.needsProvisioning()) {
            Log.i("AuthViewModel", "Terminal already provisioned, skipping")
            return
        }

        // The in-memory selection is preferred. The persisted tax number covers the case where no
        // company was picked in this ViewModel.
        val taxId = selectedCompanyTaxId ?: sessionManager.getCompanyTaxNumber()
        if (taxId != null) {
            Log.i("AuthViewModel", "Triggering hardware terminal provisioning with taxId: $taxId")
            terminalManager.provisionWithTaxId(taxId)
        } else {
            Log.i("AuthViewModel", "Triggering hardware terminal provisioning without taxId")
            // Provisioning still runs without a tax id, tagged with a reason string for the logs.
            terminalManager.reprovision("post-login:no-taxId")
        }
    }

    // ============== Mid-session terminal switch guard ==============

    /** The in-flight guard coroutine. One guard at a time: a second picker
     *  tap while the check runs is ignored, and dismissSwitchGuard cancels
     *  it so a late verdict can't resurrect a dismissed modal. */
    private var guardJob: Job? = null

    /** Operator dismissed/cancelled the guard modal. Cancels the work too. */
    fun dismissSwitchGuard() {
        // Logs only when there was a running guard or a visible modal to dismiss.
        if (guardJob?.isActive == true || _switchGuard.value != null) {
            FileLogger.i("SwitchGuard", "[SwitchGuard] dismissed/cancelled by operator (was=${_switchGuard.value?.let { it::class.simpleName } ?: "null"})")
        }
        // Cancelled before clearing, so a verdict still waiting to resume on Main throws instead
        // of raising the modal again.
        guardJob?.cancel()
        _switchGuard.value = null
    }

    /**
     * Operator confirmed draining the outbox and switching to [terminal].
     * Ignored while a guard is already running.
     */
    fun confirmDrainAndSwitch(terminal: Terminal) {
        // A drain cannot start while a picker check or another drain is still running.
        if (guardJob?.isActive == true) {
            FileLogger.w("SwitchGuard", "[SwitchGuard] confirmDrain IGNORED — guard already running")
            return
        }
        guardJob = viewModelScope.launch(Dispatchers.IO) {
            drainAndSwitchWork(terminal)
        }
    }

    /**
     * Offline PIN fallback: when offline mode is on and the offline store holds
     * a cached terminal, select it and show the PIN screen.
     *
     * @return true if the PIN screen was shown from the cached terminal
     */
    private suspend fun fallbackToCachedTerminalForPin(reason: String?): Boolean {
        val app = JalvaViaApplication.getInstance()
        val offlineDataStore = app.offlineDataStore
        val cached = offlineDataStore.getSessionMe()?.terminal
        // The checks run in order, so the logged skip reason names the first condition that
        // failed.
        val skipReason = when {
            !app.terminalConfigStore.isOfflineModeEnabled -> "offline mode off"
            !offlineDataStore.isHydrated() -> "not hydrated"
            cached == null -> "no cached terminal"
            else -> null
        }
        // Repeating cached == null lets cached be smart-cast below. skipReason alone does not
        // prove it non-null.
        if (skipReason != null || cached == null) {
            FileLogger.w("AuthViewModel", "fetchTerminals no cached PIN screen ($reason): $skipReason")
            return false
        }

        val warehouse = cached.warehouse?.let { cachedWarehouse ->
            Terminal.Warehouse(
                cachedWarehouse.id,
                cachedWarehouse.name,
                cachedWarehouse.businessUnit?.let { Terminal.BusinessUnit(it.id, it.name) }
            )
        }
        val cachedTerminal = Terminal(
            cached.id,
            cached.fiscalCode,
            warehouse = warehouse,
            isActive = true
        )
        sessionManager.saveSelectedTerminal(cachedTerminal)
        // From here on, the PIN screen's terminal list holds only this cached terminal.
        cachedTerminals = listOf(cachedTerminal)
        FileLogger.i("AuthViewModel", "fetchTerminals fallback to cached PIN screen ($reason): terminalId=${cachedTerminal.id}, fiscalCode=${cachedTerminal.fiscalCode}")

        withContext(Dispatchers.Main) {
            _authState.value = AuthState.PinLogin(
                cachedTerminal,
                cachedTerminal.fiscalCode ?: "",
                null,
                listOf(cachedTerminal),
                sessionManager.getCompanyName()
            )
        }
        return true
    }

}
