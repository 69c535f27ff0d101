package me.jalvavia.data.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.auth0.android.jwt.JWT
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Severity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import me.jalvavia.data.model.Terminal
import me.jalvavia.data.model.User
import me.jalvavia.data.model.auth.LoginResponse
import me.jalvavia.data.model.auth.NavigationSettings
import me.jalvavia.util.log.FileLogger

/**
 * One SharedPreferences file holds the current session, a copy of the Pre-App session for
 * restoring, the terminal selection and company settings. Session writes use commit(); company and
 * flag setters use apply().
 */
class SessionManager(context: Context) {

    companion object {
        private const val TAG = "SessionManager"
        /**
         * Renaming this file or any key below makes existing installs lose their stored values.
         */
        private const val PREF_NAME = "auth_session"

        // Current session keys (authenticated POS state)
        private const val KEY_ACCESS_TOKEN = "accessToken"
        private const val KEY_SCHEMA_NAME = "schemaName"
        private const val KEY_STATE = "state"
        private const val KEY_USER_ID = "userId"
        private const val KEY_EMAIL = "email"
        private const val KEY_FIRST_NAME = "firstName"
        private const val KEY_LAST_NAME = "lastName"
        private const val KEY_FISCAL_CODE = "fiscalCode"
        private const val KEY_PERMISSION_GROUP_ID = "permissionGroupId"
        private const val KEY_CAN_SKIP_PIN = "canSkipPin"
        private const val KEY_PREAPP_SOURCE = "preAppSource"
        private const val KEY_SCOPES = "scopes"
        // Group stamp for the cached scopes: [getScopes] returns an empty list
        // when this differs from the current [KEY_PERMISSION_GROUP_ID].
        private const val KEY_SCOPES_GROUP_ID = "scopesGroupId"
        private const val KEY_SELECTED_TERMINAL = "selectedTerminal"
        private const val KEY_TERMINAL_ID = "terminalId"
        private const val KEY_TERMINAL_FISCAL_CODE = "terminalFiscalCode"

        // Navigation settings, stamped with [KEY_NAVIGATION_SETTINGS_GROUP_ID]
        // (the permission group they were saved for) and only returned while
        // that still equals the current [KEY_PERMISSION_GROUP_ID].
        private const val KEY_NAVIGATION_SETTINGS = "navigationSettings"
        private const val KEY_NAVIGATION_SETTINGS_GROUP_ID = "navigationSettingsGroupId"

        // Pre-App session keys (kept so the Pre-App session can be restored)
        private const val KEY_PREAPP_ACCESS_TOKEN = "preAppAccessToken"
        private const val KEY_PREAPP_USER_ID = "preAppUserId"
        private const val KEY_PREAPP_EMAIL = "preAppEmail"
        private const val KEY_PREAPP_FIRST_NAME = "preAppFirstName"
        private const val KEY_PREAPP_LAST_NAME = "preAppLastName"
        private const val KEY_PREAPP_PERMISSION_GROUP_ID = "preAppPermissionGroupId"
        private const val KEY_PREAPP_SCOPES = "preAppScopes"

        // Tax management
        private const val KEY_COMPANY_TAX_NUMBER = "companyTaxNumber"
        private const val KEY_COMPANY_NAME = "companyName"
        private const val KEY_TAX_ENABLED = "taxEnabled"

        // Zero VAT group id
        private const val KEY_ZERO_VAT_GROUP_ID = "zeroVatGroupId"

        // Session-expired message, consumed once
        private const val KEY_SESSION_EXPIRED_MESSAGE = "sessionExpiredMessage"

        private const val KEY_COMPANY_NOTE = "companyNote"

        // Whether the tenant has a main terminal
        private const val KEY_TENANT_HAS_MAIN = "tenantHasMain"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    // Signalled when company-level data (e.g. companyNote) is refreshed.
    // Consumers must treat each emission as "something refreshed" and re-read
    // the specific getter they care about — SharedFlow emits Unit so they
    // can't tell WHAT changed, only that something did.
    private val _companyDataRefreshed = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
    )
    val companyDataRefreshed: SharedFlow<Unit> = _companyDataRefreshed.asSharedFlow()

    /**
     * Reset to `false` on any successful session write.
     */
    @Volatile
    var lastRefreshRejected: Boolean = false

    /**
     * Emits on [companyDataRefreshed]. Observers should re-read [getCompanyNote]
     * whenever the flow emits.
     */
    fun notifyCompanyDataRefreshed() {
        // Never suspends. With no collector the signal is lost because there is no replay, and
        // while one signal is still buffered a second is dropped. Collectors should therefore also
        // read the current value when they start collecting.
        _companyDataRefreshed.tryEmit(Unit)
    }

    /**
     * Persisted by name under KEY_PREAPP_SOURCE; see getPreAppSource for unknown names.
     */
    enum class PreAppSource { LOGIN, LOGOUT, TERMINAL_RESELECT }

    // --- Pre-App Session ---

    fun savePreAppSession(response: LoginResponse, source: PreAppSource) {
        lastRefreshRejected = false
        val editor = prefs.edit()
        editor.putString(KEY_ACCESS_TOKEN, response.accessToken)
        // Second copy of the token, which clearAppSession copies back into the current session
        // when the App session ends.
        editor.putString(KEY_PREAPP_ACCESS_TOKEN, response.accessToken)
        editor.putString(KEY_SCHEMA_NAME, response.schemaName)
        editor.putString(KEY_STATE, "preApp")

        response.user?.let { user ->
            editor.putInt(KEY_USER_ID, user.id)
            editor.putString(KEY_EMAIL, user.email)
            editor.putString(KEY_FIRST_NAME, user.firstName)
            editor.putString(KEY_LAST_NAME, user.lastName)
            // Also store as preApp values for potential restore
            editor.putInt(KEY_PREAPP_USER_ID, user.id)
            editor.putString(KEY_PREAPP_EMAIL, user.email)
            editor.putString(KEY_PREAPP_FIRST_NAME, user.firstName)
            editor.putString(KEY_PREAPP_LAST_NAME, user.lastName)
        }

        editor.putInt(KEY_PERMISSION_GROUP_ID, response.permissionGroupId)
        editor.putInt(KEY_PREAPP_PERMISSION_GROUP_ID, response.permissionGroupId)

        // Store non-empty scopes, stamped with response.permissionGroupId.
        // A response with no/empty scopes writes nothing.
        response.scopes?.takeIf { it.isNotEmpty() }?.let {
            editor.putString(KEY_SCOPES, gson.toJson(it))
            editor.putString(KEY_PREAPP_SCOPES, gson.toJson(it))
            // A response without scopes leaves the previous list and its stamp in place, while the
            // group id above is still overwritten. Example: stamp 3, new group 4, no scopes means
            // getScopes returns an empty list rather than group 3's scopes.
            editor.putInt(KEY_SCOPES_GROUP_ID, response.permissionGroupId)
        }

        // Fall back to the nested pre-app session's flag when the response has none
        (response.canSkipPin ?: response.preAppSession?.canSkipPin)?.let {
            editor.putBoolean(KEY_CAN_SKIP_PIN, it)
        }

        editor.putString(KEY_PREAPP_SOURCE, source.name)

        // commit() writes to disk before returning, so a session saved here survives a process
        // kill right afterwards. Its boolean result is not checked.
        editor.commit()
    }

    // --- App Session (after intermediate login with terminal) ---

    fun saveAppSession(response: LoginResponse, terminalId: Int) {
        lastRefreshRejected = false
        val editor = prefs.edit()
        editor.putString(KEY_ACCESS_TOKEN, response.accessToken)
        editor.putString(KEY_SCHEMA_NAME, response.schemaName)
        editor.putString(KEY_STATE, "app")

        response.user?.let { user ->
            editor.putInt(KEY_USER_ID, user.id)
            editor.putString(KEY_EMAIL, user.email)
            editor.putString(KEY_FIRST_NAME, user.firstName)
            editor.putString(KEY_LAST_NAME, user.lastName)
            // A null fiscal code leaves the stored one as it is; clearAppSession and
            // clearAllSessions remove it.
            user.fiscalCode?.let { editor.putString(KEY_FISCAL_CODE, it) }
        }

        editor.putInt(KEY_PERMISSION_GROUP_ID, response.permissionGroupId)
        // Stored apart from the terminal JSON. isLoggedIn and isTerminalContextValid read this key
        // and need a value above 0.
        editor.putInt(KEY_TERMINAL_ID, terminalId)

        // Store scopes stamped with response.permissionGroupId
        // (same as in savePreAppSession).
        response.scopes?.takeIf { it.isNotEmpty() }?.let {
            editor.putString(KEY_SCOPES, gson.toJson(it))
            editor.putInt(KEY_SCOPES_GROUP_ID, response.permissionGroupId)
        }

        // Store navigation settings bound to the same permission group.
        response.navigationSettings?.let {
            editor.putString(KEY_NAVIGATION_SETTINGS, gson.toJson(it))
            editor.putInt(KEY_NAVIGATION_SETTINGS_GROUP_ID, response.permissionGroupId)
        }

        editor.commit()
    }

    fun saveSelectedTerminal(terminal: Terminal) {
        val editor = prefs.edit()
        editor.putInt(KEY_TERMINAL_ID, terminal.id)
        editor.putString(KEY_TERMINAL_FISCAL_CODE, terminal.fiscalCode)
        editor.putString(KEY_SELECTED_TERMINAL, gson.toJson(terminal))
        editor.commit()
    }

    /**
     * Update only the access token, leaving scopes and navigation settings
     * untouched. Commits synchronously.
     */
    fun updateAccessToken(accessToken: String) {
        prefs.edit().putString(KEY_ACCESS_TOKEN, accessToken).commit()
    }

    /**
     * Update the access token together with its scopes in a single
     * transaction. When [groupId] is positive, the scopes are stamped with it
     * in the same transaction.
     */
    fun updateAccessTokenAndScopes(
        accessToken: String,
        scopes: List<String>,
        groupId: Int
    ) {
        val editor = prefs.edit()
        editor.putString(KEY_ACCESS_TOKEN, accessToken)
        editor.putString(KEY_SCOPES, gson.toJson(scopes))
        // A groupId of 0 or less keeps the previous stamp, and getScopes compares the new scopes
        // against that older stamp.
        if (groupId > 0) editor.putInt(KEY_SCOPES_GROUP_ID, groupId)
        editor.commit()
    }

    // --- Session Clearing ---

    /**
     * Clear only App session data, restoring Pre-App session if available.
     * Bugsnag tracking is NOT performed.
     *
     * @param clearTerminal If true, also clears selectedTerminal and terminalId
     */
    fun clearAppSession(clearTerminal: Boolean = true) {
        // Logged before anything is removed, so the line records the session being cleared.
        FileLogger.w(TAG, "clearAppSession clearTerminal=$clearTerminal state=${getState()} userId=${getUserId()} terminalId=${getSelectedTerminal()?.id}")

        // Every Pre-App value is read before the editor is opened. A -1 or null means it was never
        // saved, and that key then keeps its current App value instead of being overwritten.
        val preAppAccessToken = prefs.getString(KEY_PREAPP_ACCESS_TOKEN, null)
        val preAppUserId = prefs.getInt(KEY_PREAPP_USER_ID, -1)
        val preAppEmail = prefs.getString(KEY_PREAPP_EMAIL, null)
        val preAppFirstName = prefs.getString(KEY_PREAPP_FIRST_NAME, null)
        val preAppLastName = prefs.getString(KEY_PREAPP_LAST_NAME, null)
        val preAppPermissionGroupId = prefs.getInt(KEY_PREAPP_PERMISSION_GROUP_ID, -1)
        val preAppScopes = prefs.getString(KEY_PREAPP_SCOPES, null)

        val editor = prefs.edit()

        // Restore the saved Pre-App values into the current session
        preAppAccessToken?.let { editor.putString(KEY_ACCESS_TOKEN, it) }
        if (preAppUserId != -1) editor.putInt(KEY_USER_ID, preAppUserId)
        preAppEmail?.let { editor.putString(KEY_EMAIL, it) }
        preAppFirstName?.let { editor.putString(KEY_FIRST_NAME, it) }
        preAppLastName?.let { editor.putString(KEY_LAST_NAME, it) }
        if (preAppPermissionGroupId != -1) editor.putInt(KEY_PERMISSION_GROUP_ID, preAppPermissionGroupId)
        preAppScopes?.let { editor.putString(KEY_SCOPES, it) }
        // Restamp the restored scopes with the Pre-App group so getScopes keeps returning them;
        // the App group stamp would make it return an empty list. Navigation settings are not
        // removed, so they stay stamped with the App group and getNavigationSettings returns null
        // until that group is current again.
        if (preAppPermissionGroupId != -1) editor.putInt(KEY_SCOPES_GROUP_ID, preAppPermissionGroupId)

        editor.putString(KEY_STATE, "preApp")
        editor.remove(KEY_FISCAL_CODE)
        editor.putString(KEY_PREAPP_SOURCE, PreAppSource.LOGOUT.name)

        if (clearTerminal) {
            editor.remove(KEY_SELECTED_TERMINAL)
            editor.remove(KEY_TERMINAL_ID)
            editor.remove(KEY_TERMINAL_FISCAL_CODE)
        }

        editor.commit()
    }

    /**
     * Clear both App and Pre-App session data, including saved Pre-App credentials.
     *
     * @param reason Reason for clearing session (logged to Bugsnag)
     * @param trackToBugsnag Explicitly control Bugsnag tracking (default: false)
     */
    fun clearAllSessions(
        reason: String = "USER_REQUESTED",
        trackToBugsnag: Boolean = false
    ) {
        Log.i(TAG, "clearAllSessions called with reason: $reason")
        FileLogger.w(TAG, "clearAllSessions reason=$reason state=${getState()} userId=${getUserId()} terminalId=${getSelectedTerminal()?.id}")

        // Track to Bugsnag if requested
        if (trackToBugsnag) {
            trackSessionCleared("FULL_LOGOUT", reason)
        }

        // Company note, tax-enabled flag, zero-VAT group id, tenant-has-main flag and any pending
        // session-expired message are not removed here. They survive a full logout and are still
        // readable after the next login.
        val editor = prefs.edit()

        // Clear current session
        editor.remove(KEY_ACCESS_TOKEN)
        editor.remove(KEY_STATE)
        editor.remove(KEY_USER_ID)
        editor.remove(KEY_EMAIL)
        editor.remove(KEY_FIRST_NAME)
        editor.remove(KEY_LAST_NAME)
        editor.remove(KEY_FISCAL_CODE)
        editor.remove(KEY_PERMISSION_GROUP_ID)
        editor.remove(KEY_CAN_SKIP_PIN)
        editor.remove(KEY_PREAPP_SOURCE)
        editor.remove(KEY_SCOPES)
        editor.remove(KEY_SCOPES_GROUP_ID)
        editor.remove(KEY_SCHEMA_NAME)
        editor.remove(KEY_COMPANY_TAX_NUMBER)
        editor.remove(KEY_COMPANY_NAME)

        // Clear Pre-App session
        editor.remove(KEY_PREAPP_ACCESS_TOKEN)
        editor.remove(KEY_PREAPP_USER_ID)
        editor.remove(KEY_PREAPP_EMAIL)
        editor.remove(KEY_PREAPP_FIRST_NAME)
        editor.remove(KEY_PREAPP_LAST_NAME)
        editor.remove(KEY_PREAPP_PERMISSION_GROUP_ID)
        editor.remove(KEY_PREAPP_SCOPES)

        // Clear terminal selection
        editor.remove(KEY_SELECTED_TERMINAL)
        editor.remove(KEY_TERMINAL_ID)
        editor.remove(KEY_TERMINAL_FISCAL_CODE)

        // Clear cached navigation settings so stale values don't leak across sessions
        editor.remove(KEY_NAVIGATION_SETTINGS)
        editor.remove(KEY_NAVIGATION_SETTINGS_GROUP_ID)

        editor.commit()
    }

    /**
     * @deprecated Use clearAppSession() or clearAllSessions() instead.
     * This method delegates to clearAppSession() which does NOT perform Bugsnag tracking.
     *
     * @param clearTerminal If true, also clears terminal selection
     */
    @Deprecated(
        message = "Use clearAppSession or clearAllSessions instead",
        replaceWith = ReplaceWith("clearAppSession(clearTerminal)")
    )
    fun clearSession(clearTerminal: Boolean = true) {
        Log.i(TAG, "clearSession (deprecated) called - TokenAuthenticator path")
        clearAppSession(clearTerminal)
    }

    /**
     * Reports session clearing event to Bugsnag.
     */
    private fun trackSessionCleared(clearType: String, reason: String) {
        try {
            val currentState = getState()
            val fiscalCode = getFiscalCode()
            val currentUserId = getUserId()
            val currentSchemaName = getSchemaName()

            Bugsnag.notify(
                Exception("Session cleared: $clearType")
            ) { event ->
                event.severity = Severity.INFO

                // Add session clearing metadata
                event.addMetadata("session", "clear_type", clearType)
                event.addMetadata("session", "reason", reason)
                event.addMetadata("session", "previous_state", currentState ?: "unknown")
                event.addMetadata("session", "fiscal_code", fiscalCode ?: "unknown")
                // -1 is the default getUserId returns when no user is stored.
                event.addMetadata("session", "user_id", if (currentUserId == -1) "unknown" else currentUserId.toString())
                event.addMetadata("session", "schema_name", currentSchemaName ?: "unknown")

                // Returning true lets Bugsnag send the event. Any failure while reporting is
                // caught so that clearing always continues.
                true
            }
            Log.i(TAG, "Tracked session cleared to Bugsnag: $clearType - $reason")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to track session cleared to Bugsnag", e)
        }
    }

    // --- State getters ---

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun getSchemaName(): String? = prefs.getString(KEY_SCHEMA_NAME, null)

    fun getState(): String? = prefs.getString(KEY_STATE, null)

    fun getUserId(): Int = prefs.getInt(KEY_USER_ID, -1)

    fun getEmail(): String? = prefs.getString(KEY_EMAIL, null)

    fun getFirstName(): String? = prefs.getString(KEY_FIRST_NAME, null)

    fun getLastName(): String? = prefs.getString(KEY_LAST_NAME, null)

    fun getFiscalCode(): String? {
        // Try to get from SharedPreferences first (stored during login)
        val storedFiscalCode = prefs.getString(KEY_FISCAL_CODE, null)
        // An empty stored string counts as missing and falls through to the token.
        if (!storedFiscalCode.isNullOrEmpty()) {
            Log.d(TAG, "Fiscal code from SharedPreferences: $storedFiscalCode")
            return storedFiscalCode
        }

        // Fallback: try to extract from JWT token
        val token = getAccessToken()
        if (token == null) {
            Log.e(TAG, "getFiscalCode: token is null")
            return null
        }

        return try {
            // A malformed token throws here and yields null; a token without a fiscalCode claim
            // yields null from asString.
            val jwt = JWT(token)

            // Log all claims in JWT for debugging
            Log.d(TAG, "JWT Token claims:")
            Log.d(TAG, "  - userId: ${jwt.getClaim("userId").asString()}")
            Log.d(TAG, "  - email: ${jwt.getClaim("email").asString()}")
            Log.d(TAG, "  - fiscalCode: ${jwt.getClaim("fiscalCode").asString()}")
            Log.d(TAG, "  - schemaName: ${jwt.getClaim("schemaName").asString()}")

            val fiscalCode = jwt.getClaim("fiscalCode").asString()
            Log.d(TAG, "Extracted fiscalCode from JWT: $fiscalCode")
            fiscalCode
        } catch (e: Exception) {
            Log.e(TAG, "Failed to extract fiscalCode from JWT", e)
            null
        }
    }

    fun getTerminalId(): Int = prefs.getInt(KEY_TERMINAL_ID, -1)

    fun getTerminalFiscalCode(): String? = prefs.getString(KEY_TERMINAL_FISCAL_CODE, null)

    fun getPermissionGroupId(): Int = prefs.getInt(KEY_PERMISSION_GROUP_ID, -1)

    /**
     * Cached navigation settings, or null when none are stored.
     *
     * The cache is stamped with the permission group it was saved for. If the
     * stamp is missing or doesn't match the current [getPermissionGroupId],
     * null is returned so every consumer falls back to its default.
     */
    fun getNavigationSettings(): NavigationSettings? {
        val storedGroupId = prefs.getInt(KEY_NAVIGATION_SETTINGS_GROUP_ID, -1)
        // A missing stamp returns null even when no group is stored either (both -1). Example:
        // stamp 3 with current group 3 parses the JSON; stamp 3 with group 4 returns null.
        if (storedGroupId == -1 || storedGroupId != getPermissionGroupId()) return null
        val raw = prefs.getString(KEY_NAVIGATION_SETTINGS, null) ?: return null
        return try {
            gson.fromJson(raw, NavigationSettings::class.java)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse stored navigationSettings", e)
            null
        }
    }

    /**
     * These defaults apply whenever no valid settings are cached for the current group.
     */
    fun getAfterOrder(): String = getNavigationSettings()?.afterOrder ?: "stay"

    fun getAfterLogin(): String = getNavigationSettings()?.afterLogin ?: "admin"

    /**
     * Where to return the operator after a sales session; "tables" when no
     * valid settings are cached.
     */
    fun getAfterReturnFromSales(): String = getNavigationSettings()?.afterReturnFromSales ?: "tables"


    /**
     * True when an App session with an access token and a selected terminal
     * is established.
     */
    fun isLoggedIn(): Boolean =
        getAccessToken() != null && getState() == "app" && getTerminalId() > 0

    /**
     * "preApp" is written by savePreAppSession and clearAppSession, while "app" is written only by
     * saveAppSession.
     */
    fun isPreAppState(): Boolean = getAccessToken() != null && getState() == "preApp"

    // Power user permission groups: 1, 2, 5.
    fun isPowerUser(): Boolean = getPermissionGroupId() in listOf(1, 2, 5)
    fun canSkipPin(): Boolean = prefs.getBoolean(KEY_CAN_SKIP_PIN, false)
    fun getPreAppSource(): PreAppSource {
        // Stored values are enum names, so renaming a PreAppSource constant makes old values fall
        // back to LOGIN, as a missing value does.
        val rawValue = prefs.getString(KEY_PREAPP_SOURCE, PreAppSource.LOGIN.name) ?: PreAppSource.LOGIN.name
        return try {
            PreAppSource.valueOf(rawValue)
        } catch (e: IllegalArgumentException) {
            PreAppSource.LOGIN
        }
    }

    fun setPreAppSource(source: PreAppSource) {
        prefs.edit().putString(KEY_PREAPP_SOURCE, source.name).commit()
    }

fun updateCanSkipPin(canSkipPin: Boolean) {
        // apply() updates memory at once and writes to disk asynchronously, unlike the commit()
        // used for session data.
        prefs.edit().putBoolean(KEY_CAN_SKIP_PIN, canSkipPin).apply()
    }

    fun getCurrentUser(): User? {
        val id = getUserId()
        if (id == -1) return null
        // role is always 0 here, and fiscalCode may come from the token claim when none is stored.
        return User(
            id = id,
            firstName = getFirstName() ?: "",
            lastName = getLastName() ?: "",
            email = getEmail() ?: "",
            fiscalCode = getFiscalCode(),
            role = 0,
            permissionGroupId = getPermissionGroupId(),
            scopes = getScopes()
        )
    }

    fun getSelectedTerminal(): Terminal? {
        val json = prefs.getString(KEY_SELECTED_TERMINAL, null)
        return if (json != null) gson.fromJson(json, Terminal::class.java) else null
    }

    /**
     * Get businessUnitId directly from the stored Terminal, or 0 when unavailable.
     */
    fun getBusinessUnitId(): Int {
        // 0 when no terminal is selected or any link of the chain is null. Callers treat only
        // positive ids as valid.
        return getSelectedTerminal()?.warehouse?.businessUnit?.id ?: 0
    }

    /**
     * Get businessUnitName directly from the stored Terminal (warehouse.businessUnit.name).
     * Null when the name is missing or blank.
     */
    fun getBusinessUnitName(): String? {
        return getSelectedTerminal()?.warehouse?.businessUnit?.name?.takeIf { it.isNotBlank() }
    }

    /**
     * Check if the terminal context is valid for API calls.
     * Returns true only if terminal is selected AND has all required fields.
     */
    fun isTerminalContextValid(): Boolean {
        val terminal = getSelectedTerminal() ?: return false
        if (terminal.warehouse == null) return false
        // Uses the separately stored terminal id, not terminal.id. saveSelectedTerminal writes
        // both, while saveAppSession writes only the id.
        return getTerminalId() > 0 && getBusinessUnitId() > 0
    }

    /**
     * Check if user has fiscal code configured.
     */
    fun hasFiscalCode(): Boolean {
        val fiscalCode = getFiscalCode()
        return !fiscalCode.isNullOrBlank()
    }

    /**
     * The POS operation scopes held by the current user.
     *
     * When both the scopes stamp (see [KEY_SCOPES_GROUP_ID]) and the current
     * [getPermissionGroupId] are set but differ, the cache belongs to another
     * group and an empty list is returned (fail-closed).
     */
    fun getScopes(): List<String> {
        val storedGroupId = prefs.getInt(KEY_SCOPES_GROUP_ID, -1)
        val currentGroupId = getPermissionGroupId()
        // The check applies only when both ids are set. Example: stamp 3 with current 5 gives an
        // empty list; no stamp (-1) with current 5 returns the cached list unchecked.
        if (storedGroupId != -1 && currentGroupId != -1 &&
            storedGroupId != currentGroupId
        ) {
            FileLogger.w(
                TAG,
                "Scopes group mismatch (stored=$storedGroupId current=$currentGroupId) " +
                    "— returning empty, gated POS-op controls hidden (fail-closed)"
            )
            return emptyList()
        }
        val json = prefs.getString(KEY_SCOPES, null)
        val list: List<String>? = if (json != null) {
            gson.fromJson(json, object : TypeToken<List<String>>() {}.type)
        } else {
            null
        }
        // Gson returns null for a stored "null" JSON, which also becomes an empty list.
        return list ?: emptyList()
    }

    /**
     * The permission-group id the stored scopes were stamped with, or `-1`
     * when there is none.
     */
    fun getScopesGroupStamp(): Int = prefs.getInt(KEY_SCOPES_GROUP_ID, -1)

    fun hasScope(scope: String): Boolean = getScopes().contains(scope)

    fun getCompanyNote(): String? = prefs.getString(KEY_COMPANY_NOTE, null)

    fun setCompanyNote(value: String?) {
        prefs.edit().putString(KEY_COMPANY_NOTE, value).apply()
    }

    /**
     * Whether the currently selected terminal is the tenant's main terminal.
     */
    fun isMainTerminal(): Boolean = getSelectedTerminal()?.isMainTerminal == true

    /**
     * True when the tenant has a main terminal, as stored in prefs.
     */
    fun getTenantHasMain(): Boolean = prefs.getBoolean(KEY_TENANT_HAS_MAIN, false)

    fun setTenantHasMain(value: Boolean) {
        prefs.edit().putBoolean(KEY_TENANT_HAS_MAIN, value).apply()
    }

    /**
     * Whether the currently selected terminal is a waiter terminal:
     * the tenant has a main terminal AND this one isn't it.
     */
    fun isWaiterTerminal(): Boolean = !isMainTerminal() && getTenantHasMain()

    /**
     * Set a message to be displayed after session expiry.
     * Uses commit() (not apply()) to write to disk immediately.
     */
    fun setSessionExpiredMessage(message: String) {
        prefs.edit().putString(KEY_SESSION_EXPIRED_MESSAGE, message).commit()
    }

    /**
     * Consume the session-expired message (returns message once, then clears it).
     * Single-shot: only the first call returns the message, subsequent calls return null.
     */
    fun consumeSessionExpiredMessage(): String? {
        val message = prefs.getString(KEY_SESSION_EXPIRED_MESSAGE, null)
        if (message != null) {
            // The key is removed only when a message exists, so calls with nothing pending do no
            // write.
            prefs.edit().remove(KEY_SESSION_EXPIRED_MESSAGE).commit()
        }
        return message
    }

    // --- Tax management ---

    /**
     * Save company taxNumber.
     */
    fun saveCompanyTaxNumber(taxNumber: String?) {
        prefs.edit().putString(KEY_COMPANY_TAX_NUMBER, taxNumber).apply()
        Log.d(TAG, "Saved company taxNumber: $taxNumber")
    }

    /**
     * Get company taxNumber.
     * Returns null if not saved yet.
     */
    fun getCompanyTaxNumber(): String? = prefs.getString(KEY_COMPANY_TAX_NUMBER, null)

    /**
     * Save company name.
     */
    fun saveCompanyName(name: String?) {
        prefs.edit().putString(KEY_COMPANY_NAME, name).apply()
        Log.d(TAG, "Saved company name: $name")
    }

    /**
     * Get company name.
     * Returns null if not saved yet.
     */
    fun getCompanyName(): String? = prefs.getString(KEY_COMPANY_NAME, null)

    /**
     * Save company tax enabled status.
     */
    fun saveTaxEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_TAX_ENABLED, enabled).apply()
        Log.d(TAG, "Saved taxEnabled: $enabled")
    }

    /**
     * Check if company has tax features enabled.
     * Defaults to true when nothing is stored.
     */
    fun isTaxEnabled(): Boolean = prefs.getBoolean(KEY_TAX_ENABLED, true)

    /**
     * Persist the company's zero-VAT vatGroup id (null clears it).
     */
    fun saveZeroVatGroupId(vatGroupId: Int?) {
        if (vatGroupId != null) {
            prefs.edit().putInt(KEY_ZERO_VAT_GROUP_ID, vatGroupId).apply()
            Log.d(TAG, "Saved zeroVatGroupId: $vatGroupId")
        } else {
            prefs.edit().remove(KEY_ZERO_VAT_GROUP_ID).apply()
        }
    }

    /**
     * The company's zero-VAT group id, or null when unset.
     */
    fun getZeroVatGroupId(): Int? {
        // -1 is the sentinel, so a stored id of -1 reads back as null.
        val v = prefs.getInt(KEY_ZERO_VAT_GROUP_ID, -1)
        return if (v == -1) null else v
    }

    // --- Backwards compatibility ---

    /**
     * Clear all sessions with the default reason, without Bugsnag tracking.
     */
    fun clearAllSessions() {
        // Kotlin resolves a no-argument call to this overload rather than to the defaulted one;
        // both give the same result.
        clearAllSessions(reason = "USER_REQUESTED", trackToBugsnag = false)
    }

    /**
     * Clear all sessions with the given reason, without Bugsnag tracking.
     */
    fun clearAllSessions(reason: String) {
        clearAllSessions(reason = reason, trackToBugsnag = false)
    }

    /**
     * Clear App session only, including terminal selection.
     */
    fun clearAppSession() {
        clearAppSession(clearTerminal = true)
    }

    /**
     * Clear App session only, including terminal selection.
     * @deprecated Use clearAppSession(clearTerminal) instead
     */
    @Deprecated(
        message = "Use clearAppSession or clearAllSessions instead",
        replaceWith = ReplaceWith("clearAppSession(clearTerminal)")
    )
    fun clearSession() {
        // The named argument selects clearSession(clearTerminal), so this does not call itself.
        clearSession(clearTerminal = true)
    }
}
