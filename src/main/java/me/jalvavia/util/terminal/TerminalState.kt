package me.jalvavia.util.terminal

/** Terminal lifecycle states. */
sealed class TerminalState {
    /** Initial state before the terminal status is known */
    object Initializing : TerminalState()

    /** Provisioning in progress */
    object Provisioning : TerminalState()

    /** Provisioned but not yet approved by admin */
    object WaitingForApproval : TerminalState()

    /** Fully active and operational */
    object Active : TerminalState()

    /** Key has been revoked by admin. */
    object Revoked : TerminalState()

    /** Inactive state, with the reason. */
    data class Inactive(val reason: String) : TerminalState()

    /** The API key we hold is not known to the server. */
    object KeyMissed : TerminalState()

    /** Error state with message */
    data class Error(
        val message: String,
        /** Diagnostic context - which HTTP call failed, the status code, etc. */
        val cause: String? = null
    ) : TerminalState()
}
