package me.jalvavia.util.terminal

import me.jalvavia.util.log.ForegroundActivity

/**
 * Reports whether an activity of the app is currently in the foreground.
 */
internal object OtaForegroundCheck : () -> Boolean {
    /**
     * Any activity of the app counts, whichever screen it shows.
     */
    override fun invoke(): Boolean = ForegroundActivity.current() != null
}
