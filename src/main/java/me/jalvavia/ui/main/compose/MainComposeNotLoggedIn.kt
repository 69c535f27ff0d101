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
