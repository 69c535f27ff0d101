package me.jalvavia.ui.main.compose

import android.util.Log

/**
 * The reason string appears in the skip log if the redirect is suppressed.
 */
internal fun redirectNotLoggedIn(activity: MainComposeActivity) {
    Log.d(activity.TAG, "User not logged in - navigating to login")
    // navigateToLogin (not a raw startActivity) so this redirect goes through
    // the same single-redirect check as the other paths to Prijava.
    activity.navigateToLogin("not-logged-in")
}

/**
 * Whether a redirect to Prijava may start now: not once this screen is finishing or destroyed, which is
 * also what a redirect that already started leaves behind (it finishes the screen).
 */
internal fun shouldStartLoginRedirect(isFinishing: Boolean, isDestroyed: Boolean): Boolean =
    !isFinishing && !isDestroyed
