/*
 * Models the states of a sign-in flow as a sealed hierarchy, so a `when` over AuthState must cover
 * every subclass. Loading and Success carry no data, while the data classes hold what their step
 * shows, with flags such as submitting or isLoading for work in progress.
 */
package me.jalvavia.ui.auth.compose

import me.jalvavia.data.model.Terminal
import me.jalvavia.data.model.auth.Company

sealed class AuthState {
    object Loading : AuthState()

    object Success : AuthState()

    /**
     * Every field has a default, so EmailPassword() builds a blank form with no error.
     */
    data class EmailPassword(
        val error: String? = null,
        val email: String = "",
        // Typed failure reason alongside `error`; null when there is none.
        val failure: LoginFailure? = null,
        val submitting: Boolean = false,
    ) : AuthState()

    data class CompanyPicker(
        val companies: List<Company>,
        val isLoading: Boolean = false,
    ) : AuthState()

    data class TerminalPicker(
        val terminals: List<Terminal>,
        val canSkipPin: Boolean,
        val isLoading: Boolean = false,
        val lastUsedTerminalId: Int? = null,
    ) : AuthState()

    /**
     * Terminal and fiscalCode have no defaults and must be given, while the other fields start
     * empty, null or false.
     */
    data class PinLogin(
        val terminal: Terminal,
        val fiscalCode: String,
        val error: String? = null,
        val availableTerminals: List<Terminal> = emptyList(),
        val companyName: String? = null,
        val submitting: Boolean = false,
        // True when the entered PIN was rejected.
        val wrongPin: Boolean = false,
        // True when PIN login is unavailable.
        val unavailable: Boolean = false,
    ) : AuthState()
}
