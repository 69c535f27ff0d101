package me.jalvavia.ui.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.jalvavia.JalvaViaApplication
import me.jalvavia.ui.auth.compose.CompanyInactiveComposeActivity
import me.jalvavia.ui.auth.compose.LoginComposeActivity
import me.jalvavia.ui.main.compose.MainComposeActivity
import me.jalvavia.util.LocaleHelper
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.storage.StorageMonitor
import me.jalvavia.util.terminal.TerminalState
import java.lang.ref.WeakReference

/**
 * Shared base for the Compose activities.
 *
 *  • [redirectToMainOnTerminalInactive]  — whether an inactive terminal sends
 *                                          the user back to [MainComposeActivity].
 *  • [currentActivity]                   — the activity currently in the foreground.
 *  • [attachBaseContext]                 — applies the locale via [LocaleHelper].
 *  • [onCreate]                          — starts observing the terminal state.
 *  • [onResume]                          — registers [currentActivity], checks the
 *                                          session and re-checks storage.
 *  • [onPause]                           — clears [currentActivity] if still us.
 */
abstract class BaseComposeActivity : ComponentActivity() {

    /** Overridden by Compose subclasses that should not kick back to [MainComposeActivity] when the terminal goes inactive. Default: true. */
    protected open val redirectToMainOnTerminalInactive: Boolean = true

    private var mediaProjectionCallback: ((Int, Intent?) -> Unit)? = null

    /**
     * Registered as a property initializer because registration must happen before the activity is
     * started; a later registration would throw.
     */
    private val mediaProjectionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        mediaProjectionCallback?.invoke(result.resultCode, result.data)
        // Cleared after one delivery, so each request's callback runs at most once.
        mediaProjectionCallback = null
    }

    /** Launches the MediaProjection permission dialog from the Activity context (required by Android). */
    fun requestMediaProjection(callback: (resultCode: Int, data: Intent?) -> Unit) {
        // A second request before the first result replaces this callback, so only the latest
        // caller gets the result.
        mediaProjectionCallback = callback
        val mgr = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        mediaProjectionLauncher.launch(mgr.createScreenCaptureIntent())
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapped here because this runs before onCreate, so every resource lookup already uses
        // the chosen locale.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observeTerminalInactive()
    }

    /**
     * Observes the terminal state while resumed. When the terminal becomes
     * inactive, brings MainComposeActivity back to the top.
     */
    private fun observeTerminalInactive() {
        // Read once in onCreate; changing the value later has no effect on this activity.
        if (!redirectToMainOnTerminalInactive) return
        val app = application as? JalvaViaApplication ?: return
        lifecycleScope.launch {
            // Collection stops on pause and restarts on each resume, so whatever the flow delivers
            // on resubscribing is checked again.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                app.terminalManager.state.collect { state ->
                    if (state is TerminalState.Inactive &&
                        !isFinishing && !isDestroyed
                    ) {
                        val intent = Intent(this@BaseComposeActivity, MainComposeActivity::class.java)
                        // Clears the activities above an existing main activity and reuses it
                        // instead of stacking another copy.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Weak so a finished activity can still be garbage-collected while referenced here.
        currentActivity = WeakReference(this)
        // If the session is no longer signed-in, bounce the user to the login screen.
        redirectToLoginIfSessionIsNoLongerActive()
        // Re-check storage every time we surface — the user may have just freed
        // space and is now coming back.
        recheckStorageOnResume()
    }

    private fun recheckStorageOnResume() {
        // Runs off the main thread; a failure is only logged so it can never break resuming.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { StorageMonitor.check(this@BaseComposeActivity) }
                .onFailure { e ->
                    FileLogger.w(
                        "BaseComposeActivity",
                        "STORAGE_RESUME_CHECK_FAILED on ${this@BaseComposeActivity.javaClass.simpleName} — " +
                            "${e.javaClass.simpleName}: ${e.message}",
                    )
                }
        }
    }

    override fun onPause() {
        super.onPause()
        // Identity check keeps this from clearing a reference another activity has already set.
        if (currentActivity?.get() === this) currentActivity = null
    }

    private fun redirectToLoginIfSessionIsNoLongerActive() {
        // Don't fire from inside the Login or CompanyInactive activities themselves —
        // those are exactly where the user is supposed to be when logged out.
        if (this is LoginComposeActivity) return
        if (this is CompanyInactiveComposeActivity) return

        val app = application as? JalvaViaApplication ?: return
        val sm = app.sessionManager ?: return
        if (sm.isLoggedIn()) return
        // Only redirect when there is no state or the state is "preApp".
        val onbState = sm.getState()
        // Any other non-null state keeps the user on the current screen even while logged out.
        if (onbState != null && onbState != "preApp") return

        // Post so the redirect doesn't fight the activity's own first-frame setup.
        Handler(Looper.getMainLooper()).post {
            // The activity may have finished between posting and running.
            if (isFinishing || isDestroyed) return@post
            val intent = Intent(this, LoginComposeActivity::class.java)
            // Clearing the task empties the back stack so Back cannot return to signed-in screens.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }

    companion object {
        /** The activity currently in the foreground, if any. */
        var currentActivity: WeakReference<Activity>? = null
            /**
             * Only this class writes the reference; subclasses and other code can only read it.
             */
            private set
    }
}
