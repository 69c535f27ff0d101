package me.jalvavia.data.sync

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Warn-once guard for the "tenant hydration skipped — no active session" skip log.
 *
 * The first skip per signed-out spell is worth logging; repeats are noise. Signing in again
 * re-arms the warning for the next signed-out spell.
 */
class SignedOutHydrationGate {
    private val skipLoggedThisSpell = AtomicBoolean(false)

    enum class Decision {
        /** Signed in — proceed; spell reset so a fresh signout re-arms the warning. */
        PROCEED,

        /** Signed out, first skip this spell — worth a log line. */
        SKIP_FIRST,

        /** Signed out, already logged this spell — say nothing. */
        SKIP_REPEAT,
    }

    fun check(signedIn: Boolean): Decision = when {
        signedIn -> {
            // Every signed-in check clears the flag, so the next signout logs once again.
            skipLoggedThisSpell.set(false)
            Decision.PROCEED
        }
        // compareAndSet ensures only one concurrent signed-out caller per spell gets SKIP_FIRST.
        skipLoggedThisSpell.compareAndSet(false, true) -> Decision.SKIP_FIRST
        else -> Decision.SKIP_REPEAT
    }
}
