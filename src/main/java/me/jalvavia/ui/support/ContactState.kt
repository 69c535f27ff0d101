/*
 * Loading, ready with a possibly cached contact, or failed, possibly while offline.
 */
package me.jalvavia.ui.support

sealed interface ContactState {
    data object Loading : ContactState
    data class Ready(val contact: SupportContact, val cached: Boolean = false) : ContactState
    data class Failed(val offline: Boolean) : ContactState
}
