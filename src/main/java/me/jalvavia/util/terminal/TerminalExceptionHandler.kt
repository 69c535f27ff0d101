package me.jalvavia.util.terminal

import com.bugsnag.android.Bugsnag
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import me.jalvavia.util.log.FileLogger

/**
 * Uncaught-exception safety net for TerminalManager's coroutine scope.
 *
 * Any failure that escapes a coroutine in the scope is recorded to the file log,
 * reported to Bugsnag tagged with this scope, and swallowed so the service stays up.
 *
 * Logging and reporting are both guarded so the handler itself never throws.
 */
class TerminalExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // File logging may itself throw; in that case the failure is still written to logcat.
        runCatching {
            FileLogger.e(
                "TerminalManager",
                "BACKGROUND_FAILURE in TerminalManager scope — swallowed: ${exception.javaClass.simpleName}: ${exception.message}",
                exception,
            )
        }.onFailure {
            android.util.Log.e("TerminalManager", "BACKGROUND_FAILURE in TerminalManager scope", exception)
        }
        // Reporting errors are swallowed as well, so the handler always returns normally and the
        // scope keeps running.
        runCatching { Bugsnag.notify(exception, ScopeErrorCallback) }
    }
}
