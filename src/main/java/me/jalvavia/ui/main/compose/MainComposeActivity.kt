package me.jalvavia.ui.main.compose

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalvavia.JalvaViaApplication
import me.jalvavia.ui.articles.ArticlesComposeActivity
import me.jalvavia.ui.auth.compose.LoginComposeActivity
import me.jalvavia.ui.common.BaseComposeActivity
import me.jalvavia.ui.common.atlasEdgeToEdge
import me.jalvavia.ui.contacts.ContactsComposeActivity
import me.jalvavia.ui.invoices.InvoicesComposeActivity
import me.jalvavia.ui.lezaljke.LezaljkeComposeActivity
import me.jalvavia.ui.reports.ReportsComposeActivity
import me.jalvavia.ui.sales.compose.InvoiceComposeActivity
import me.jalvavia.ui.settings.SettingsComposeActivity
import me.jalvavia.ui.tables.compose.TablesComposeActivity
import me.jalvavia.util.log.FileLogger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Main activity using Jetpack Compose.
 * This is the primary home screen that handles terminal state.
 */
class MainComposeActivity : BaseComposeActivity() {

    /**
     * Kept false so this screen stays up when the terminal is inactive and shows that state
     * itself.
     */
    override val redirectToMainOnTerminalInactive = false

    val TAG = "MainComposeActivity"

    /**
     * Prompts at most once per install: the flag is written before the dialog opens, so a declined
     * or failed prompt is never repeated. If the app is already exempt, it returns without writing
     * the flag, so the prompt can still appear if the exemption is later lost.
     */
    private fun requestBatteryOptimizationExemptionOnce() {
        val prefs = getSharedPreferences("mqtt_reliability", Context.MODE_PRIVATE)
        if (prefs.getBoolean("battery_opt_prompted", false)) return
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        if (pm.isIgnoringBatteryOptimizations(packageName)) return

        // Written before startActivity so that a thrown exception still counts as prompted.
        prefs.edit().putBoolean("battery_opt_prompted", true).apply()
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:$packageName"))
            startActivity(intent)
            FileLogger.i(TAG, "Requested battery-optimization exemption (MQTT keepalive reliability)")
        } catch (e: Exception) {
            // Some devices don't expose this intent.
            FileLogger.w(TAG, "Battery-opt exemption dialog unavailable: ${e.message}")
        }
    }

    /**
     * The platform guard runs before the cache-mismatch check and before setContent, so the
     * composed UI never starts on an incompatible terminal's session or data.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        atlasEdgeToEdge()

        val settingsManager = JalvaViaApplication.getInstance().settingsManager
        val terminalManager = JalvaViaApplication.getInstance().terminalManager
        val secureKeyStore = JalvaViaApplication.getInstance().secureKeyStore
        val sessionManager = JalvaViaApplication.getInstance().sessionManager

        // Platform-mismatch guard: terminal from incompatible platform → forced logout.
        val selectedTerminal = sessionManager.getSelectedTerminal()
        if (selectedTerminal != null) {
            val tp = selectedTerminal.platformType
            // A null platform type is accepted. Only "capacitor" and "web" pass; any other value
            // wipes the offline store and the whole session.
            if (tp != null && tp != "capacitor" && tp != "web") {
                Log.w("MainComposeActivity", "Selected terminal platform incompatible ($tp) — forcing logout")
                FileLogger.w("MainComposeActivity", "Selected terminal platform '$tp' incompatible with capacitor — forcing logout to prevent cross-platform deposit/ordinal collisions (terminalId=${selectedTerminal.id}, fiscalCode=${selectedTerminal.fiscalCode})")
                JalvaViaApplication.getInstance().offlineDataStore.clearAll()
                sessionManager.clearSession()
            }
        }

        // If the cached session terminal differs from the active session terminal,
        // wipe the offline cache so stale TCR data isn't used for pre-signing.
        val cachedBlob = JalvaViaApplication.getInstance().offlineDataStore.getSessionMe()
        val cachedTerminalId = cachedBlob?.terminal?.id
        val sessionTerminalId = sessionManager.getTerminalId()
        // Clears only when both IDs are known and differ. For example, cached 12 and session 15
        // clears; cached 12 and session 0 keeps the cache, since 0 or less means no session
        // terminal.
        if (cachedTerminalId != null && sessionTerminalId > 0 && cachedTerminalId != sessionTerminalId) {
            Log.w("MainComposeActivity", "Cached terminal ($cachedTerminalId) differs from session terminal ($sessionTerminalId) — clearing offline cache to prevent stale-TCR pre-signing")
            FileLogger.w("MainComposeActivity", "Cached terminal ($cachedTerminalId) differs from session terminal ($sessionTerminalId) — clearing offline cache to prevent stale-TCR pre-signing")
            JalvaViaApplication.getInstance().offlineDataStore.clearAll()
            settingsManager.clearShutoffCheckHint()
        }

        // Start offline services whenever offline mode is enabled.
        val terminalConfigStore = JalvaViaApplication.getInstance().terminalConfigStore
        // Collection lives as long as the activity. Every true emission, including the first,
        // calls startOfflineServices again. A false emission stops nothing.
        lifecycleScope.launch {
            terminalConfigStore.offlineModeFlow.collect { enabled ->
                if (enabled) startOfflineServices()
            }
        }

        // ── Refresh legacy 'app' scope sessions via TokenAuthenticator ──
        lifecycleScope.launch(Dispatchers.IO) {
            // Dispatchers.IO keeps the token refresh off the main thread.
            JalvaViaApplication.getInstance().apiClient.tokenAuthenticator.refreshAppScopesIfLegacy()
        }

        // Ask Android not to kill the MQTT keepalive socket.
        requestBatteryOptimizationExemptionOnce()

        setContent {
            MainComposeContent(
                settingsManager = settingsManager,
                terminalManager = terminalManager,
                activity = this,
                sessionManager = sessionManager,
                secureKeyStore = secureKeyStore
            )
        }
    }

    /**
     * Starts the offline services: the offline startup task, hydration,
     * the connectivity probe and the outbox processor.
     */
    fun startOfflineServices() {
        // Only the startup task is bound to this activity's lifecycleScope. Hydration, the probe
        // and the outbox run on application-level objects and keep running after the activity
        // finishes.
        val app = JalvaViaApplication.getInstance()
        // UI-owned scope, cancelled when the Activity finishes.
        lifecycleScope.launch {
            app.startOfflineServicesTask(this@MainComposeActivity)
        }

        // init comes before triggerHydration.
        app.hydrationService.init()

        // Trigger hydration without assuming the device is online.
        app.hydrationService.triggerHydration(false)

        // Start the active connectivity probe.
        app.connectivityProbe.start()

        // Start the outbox processor.
        app.outboxProcessor.start()
    }

    fun navigateToSales() {
        startActivity(Intent(this, InvoiceComposeActivity::class.java))
    }

    fun navigateToContacts() {
        startActivity(Intent(this, ContactsComposeActivity::class.java))
    }

    fun navigateToSettings() {
        startActivity(Intent(this, SettingsComposeActivity::class.java))
    }

    fun navigateToReports() {
        startActivity(Intent(this, ReportsComposeActivity::class.java))
    }

    fun navigateToArticles() {
        startActivity(Intent(this, ArticlesComposeActivity::class.java))
    }

    fun navigateToInvoices() {
        startActivity(Intent(this, InvoicesComposeActivity::class.java))
    }

    fun navigateToTables() {
        startActivity(Intent(this, TablesComposeActivity::class.java))
    }

    fun navigateToLezaljke() {
        startActivity(Intent(this, LezaljkeComposeActivity::class.java))
    }

    /**
     * Both callbacks call completeLogout, so a network failure never blocks the local logout.
     */
    fun performLogout() {
        // Notify the server of the logout; the local logout completes either way
        JalvaViaApplication.getInstance().apiClient.authService.logout(
            mapOf("audience" to "app")
        ).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                Log.d(TAG, "Logout API call successful")
                lifecycleScope.launch(Dispatchers.IO) { completeLogout() }
            }
            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.w(TAG, "Logout API call failed, completing logout locally", t)
                lifecycleScope.launch(Dispatchers.IO) { completeLogout() }
            }
        })
    }

    /**
     * The role flags are read before clearAppSession, so the terminal decision and breadcrumb
     * reflect the session being ended.
     */
    private suspend fun completeLogout() {
        val sessionManager = JalvaViaApplication.getInstance().sessionManager
        val authService = JalvaViaApplication.getInstance().apiClient.authService

        // Check if terminal should be cleared (Power User OR skipPin)
        val isPowerUser = sessionManager.isPowerUser()
        val canSkipPin = sessionManager.canSkipPin()
        val hasTerminal = sessionManager.getSelectedTerminal() != null

        // Attempt to refresh preApp session before fully clearing
        var preAppRefreshSuccess = false
        try {
            // Call refresh endpoint to get a new preApp token
            val response = authService.refreshToken("pre-app").execute()
            if (response.isSuccessful && response.body() != null) {
                // A successful response with null data throws at the non-null assertion. The catch
                // below handles it and leaves preAppRefreshSuccess false.
                val loginResponse = response.body()!!.data
                sessionManager.updateAccessToken(loginResponse!!.accessToken)
                preAppRefreshSuccess = true
                Log.d(TAG, "Successfully refreshed preApp session during logout")
            } else {
                Log.w(TAG, "PreApp refresh during logout returned ${response.code()}")
            }
        } catch (e: Exception) {
            // Refresh failed - proceed with logout
            Log.w(TAG, "Failed to refresh preApp session during logout (non-critical): ${e.message}")
        }

        // The terminal selection is cleared if either flag is true. It is kept only when the user
        // is neither a power user nor allowed to skip the PIN.
        val shouldClearTerminal = isPowerUser || canSkipPin
        try {
            // Wrapped so a telemetry failure cannot stop the logout from completing.
            Bugsnag.leaveBreadcrumb("Logout completed", mapOf(
                "isPowerUser" to isPowerUser.toString(),
                "canSkipPin" to canSkipPin.toString(),
                "hasTerminal" to hasTerminal.toString(),
                "shouldClearTerminal" to shouldClearTerminal.toString(),
                "preAppRefreshSuccess" to preAppRefreshSuccess.toString(),
                "userId" to sessionManager.getUserId().toString(),
                "schemaName" to (sessionManager.getSchemaName() ?: "unknown"),
                "permissionGroupId" to sessionManager.getPermissionGroupId().toString()
            ), BreadcrumbType.STATE)
        } catch (_: Exception) {}

        // Clear the app-scope refresh token cookie
        JalvaViaApplication.getInstance().apiClient.cookieJar.clearByName("app_rt")
        // Clear the app session; the terminal selection is cleared only for
        // power users or users who can skip the PIN
        sessionManager.clearAppSession(shouldClearTerminal)

        withContext(Dispatchers.Main) { navigateToLogin("logout") }
    }

    /**
     * Navigate to the Prijava screen, unless this activity is already finishing
     * or another login redirect has already started.
     */
    fun navigateToLogin(reason: String) {
        if (!shouldStartLoginRedirect(isFinishing, isDestroyed)) {
            FileLogger.i(TAG, "LOGIN_REDIRECT_SKIPPED reason=$reason — Početna is already finishing, another redirect already started Prijava")
            return
        }
        startActivity(
            Intent(this, LoginComposeActivity::class.java).apply {
                // Clearing the task removes this screen from the back stack, so Back from Prijava
                // cannot return to it.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
        )
        finish()
    }
}
