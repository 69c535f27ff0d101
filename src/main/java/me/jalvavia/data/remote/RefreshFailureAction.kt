/*
 * Enumerates three named actions, with no data or behavior attached.
 */
package me.jalvavia.data.remote

enum class RefreshFailureAction {
    RETAIN_SESSION,
    COMPANY_DISABLED,
    CLEAR_AND_LOGIN
}
