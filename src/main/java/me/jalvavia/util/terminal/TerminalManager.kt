package me.jalvavia.util.terminal

/** Short display label for a [TerminalState], for logs. */
internal val TerminalState.label: String
    get() = when (this) {
        is TerminalState.Initializing -> "Initializing"
        is TerminalState.Provisioning -> "Provisioning"
        is TerminalState.WaitingForApproval -> "WaitingForApproval"
        is TerminalState.Active -> "Active"
        is TerminalState.Revoked -> "Revoked"
        is TerminalState.Inactive -> "Inactive($reason)"
        is TerminalState.KeyMissed -> "KeyMissed"
        is TerminalState.Error -> "Error($message)"
    }
