/*
 * Checks an entered PIN offline against the bcrypt hashes of the users cached in OfflineDataStore.
 * On a match it builds an OfflineSession from that user's cached profile, permissions and
 * navigation settings. The class keeps no state between calls beyond the injected store.
 */
package me.jalvavia.data.sync

import android.util.Log
import at.favre.lib.crypto.bcrypt.BCrypt
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.data.model.auth.NavigationSettings
import me.jalvavia.util.log.FileLogger

/**
 * Offline PIN authentication using locally cached bcrypt hashes.
 */
class OfflinePinAuth(
    private val offlineDataStore: OfflineDataStore
) {
    companion object {
        private const val TAG = "OfflinePinAuth"
    }

    /**
     * The session is built entirely from the cache; isOffline defaults to true and verifyPin never
     * overrides it.
     */
    data class OfflineSession(
        val userId: Int,
        val firstName: String?,
        val lastName: String?,
        val fiscalCode: String?,
        val permissionGroupId: Int,
        val scopes: List<String>,
        val navigationSettings: NavigationSettings? = null,
        /** true when offline cache was used */
        val isOffline: Boolean = true
    )

    /**
     * Try to verify PIN against all locally cached users.
     */
    fun verifyPin(pin: String): OfflineSession? {
        val users = offlineDataStore.getUsers()
        /**
         * An empty cache cannot authenticate anyone, so a null here means the user list must first
         * be loaded while online.
         */
        if (users.isEmpty()) {
            Log.w(TAG, "No cached users available — hydration required")
            FileLogger.w(TAG, "No cached users available — hydration required")
            return null
        }

        /**
         * Users are checked in the order getUsers returns them and the first verified hash wins,
         * so if two users share a PIN the earlier one is signed in; a miss costs one bcrypt check
         * per cached user.
         */
        for (user in users) {
            try {
                val result = BCrypt.verifyer().verify(pin.toCharArray(), user.pinHash)
                if (result.verified) {
                    Log.i(TAG, "PIN verified for user ${user.id} (${user.firstName} ${user.lastName})")
                    FileLogger.i(TAG, "PIN verified for user ${user.id} (${user.firstName} ${user.lastName})")
                    return OfflineSession(
                        userId            = user.id,
                        firstName         = user.firstName,
                        lastName          = user.lastName,
                        fiscalCode        = user.fiscalCode,
                        permissionGroupId = user.permissionGroupId,
                        scopes            = user.scopes,
                        navigationSettings = user.navigationSettings
                    )
                }
            } catch (e: Exception) {
                // A hash that bcrypt cannot process is logged and skipped, so the remaining users
                // are still tried.
                Log.e(TAG, "BCrypt verify failed for user ${user.id}", e)
                FileLogger.e(TAG, "BCrypt verify failed for user ${user.id}", e)
            }
        }

        Log.w(TAG, "PIN verification failed — no matching user found")
        FileLogger.w(TAG, "PIN verification failed — no matching user found")
        return null
    }
}
