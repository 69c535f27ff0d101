/*
 * Runs the activity's suspending logout in a new coroutine on the given scope, so the callback
 * returns without waiting.
 */
package me.jalvavia.ui.main.compose

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchLogout(
    private val scope: CoroutineScope,
    private val activity: MainComposeActivity
) : () -> Unit {
    override fun invoke() {
        // The launched job belongs to the supplied scope, so cancelling that scope also cancels a
        // logout that is still running.
        scope.launch {
            activity.performLogout()
        }
    }
}
