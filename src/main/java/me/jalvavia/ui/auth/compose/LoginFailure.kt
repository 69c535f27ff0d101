package me.jalvavia.ui.auth.compose

/** Why a login attempt did not complete. */
enum class LoginFailure {
    /**
     * An exhaustive `when` over this enum must handle all three outcomes.
     */
    REJECTED,
    UNAVAILABLE,
    NO_ANSWER
}
