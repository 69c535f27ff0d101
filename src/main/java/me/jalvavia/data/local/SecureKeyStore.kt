package me.jalvavia.data.local

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.bugsnag.android.Bugsnag
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import me.jalvavia.util.log.FileLogger
import java.security.KeyStore

/**
 * Securely stores the terminal API key on the device.
 * Uses an Android Keystore key for encryption and SharedPreferences for storing the ciphertext.
 */
class SecureKeyStore(private val context: Context) {

    companion object {
        private const val TAG = "SecureKeyStore"
        private const val KEYSTORE_ALIAS = "jalvavia_terminal_key"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_TAG_LENGTH = 128
        private const val PREFS_NAME = "terminal_secure_prefs"
        private const val KEY_API_KEY = "encrypted_api_key"
        private const val KEY_API_KEY_IV = "api_key_iv"
        private const val KEY_DEVICE_UUID = "device_uuid"

        // Minimum interval between full diagnostics emissions, which query the keystore.
        private const val DIAGNOSTICS_MIN_INTERVAL_MS = 10_000L
    }

    /**
     * Written by shouldEmitDiagnostics and read in getApiKey's catch, possibly on different
     * threads. Starting at 0 lets the first check pass once elapsedRealtime reaches 10 s.
     */
    @Volatile
    private var lastDiagnosticsMs = 0L

    // Latched so the plaintext-fallback warning is logged once per instance.
    private val plaintextFallbackReported = AtomicBoolean(false)

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        // Creates the key only when the alias is missing and no ciphertext is stored. It never
        // throws, since ensureKeyExists catches everything.
        ensureKeyExists()
    }

    /**
     * Get or create a unique device identifier.
     * Uses the Android ID, falling back to a persisted random UUID.
     */
    @Synchronized
    fun getDeviceId(): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrEmpty() && androidId != "9774d56d682e549c") {
            return androidId
        }
        // Fallback: generate and persist a random UUID
        var storedId = prefs.getString(KEY_DEVICE_UUID, null)
        // The UUID is created once and reused afterwards. clearApiKey does not remove it.
        if (storedId == null) {
            storedId = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_UUID, storedId).apply()
        }
        return storedId
    }

    /**
     * Save the API key, encrypted with the keystore key when possible.
     */
    fun saveApiKey(apiKey: String) {
        try {
            val secretKey = getOrCreateSecretKey()
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed, so the cipher generates a fresh one on every save. It is read back
            // from cipher.iv and stored next to the ciphertext, because decryption needs the same
            // IV.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)

            val encrypted = cipher.doFinal(apiKey.toByteArray(Charsets.UTF_8))
            val encryptedB64 = Base64.encodeToString(encrypted, Base64.DEFAULT)
            val ivB64 = Base64.encodeToString(cipher.iv, Base64.DEFAULT)

            // Ciphertext and IV go in one edit, so they are applied together.
            prefs.edit()
                .putString(KEY_API_KEY, encryptedB64)
                .putString(KEY_API_KEY_IV, ivB64)
                .apply()

            android.util.Log.d(TAG, "API key saved securely")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to save API key", e)

            // Fallback: store the key unencrypted only on a device without an Android keystore;
            // after any other failure drop the stored key rather than keep it unencrypted.
            val noKeystore = java.security.Security.getProvider(ANDROID_KEYSTORE) == null
            try {
                // The IV is removed so that getApiKey treats this value as plaintext. A leftover
                // IV would make it try to decrypt the raw key and fail.
                if (noKeystore) prefs.edit().putString(KEY_API_KEY, apiKey).remove(KEY_API_KEY_IV).apply()
                else prefs.edit().remove(KEY_API_KEY).remove(KEY_API_KEY_IV).apply()
            } catch (fallbackError: Throwable) {
                // ignore
            }

            // Record the failure and whether the key was stored unencrypted.
            try {
                FileLogger.e(
                    TAG,
                    "KEY_SAVE_FAILED: ${e.javaClass.simpleName}: ${e.message} " +
                        "(causeClass=${e.cause?.javaClass?.name ?: "none"}, storedAsPlaintextFallback=$noKeystore) " +
                        "— ${if (noKeystore) "key is persisted UNENCRYPTED" else "key was not persisted"}"
                )
            } catch (logFailure: Throwable) {
                // ignore
            }
        }
    }

    /**
     * Get the stored API key.
     * @param site caller tag included in the failure log.
     */
    fun getApiKey(site: String = "unspecified"): String? {
        try {
            val encryptedB64 = prefs.getString(KEY_API_KEY, null) ?: return null
            val ivB64 = prefs.getString(KEY_API_KEY_IV, null)

            // No IV means saveApiKey's fallback stored the key unencrypted; return it and
            // report that once.
            if (ivB64 == null) {
                // compareAndSet lets only the first caller log, even when threads race.
                if (plaintextFallbackReported.compareAndSet(false, true)) {
                    try {
                        FileLogger.w(
                            TAG,
                            "KEY_PLAINTEXT_FALLBACK_IN_USE: no IV stored — the key is " +
                                "persisted UNENCRYPTED and reads never exercise the keystore " +
                                "(site=$site)"
                        )
                    } catch (logFailure: Throwable) {
                        // ignore
                    }
                }
                return encryptedB64
            }

            // The read path never mints a key, because a new key would leave the stored ciphertext
            // undecryptable.
            val secretKey = getSecretKeyForRead()
            val cipher = Cipher.getInstance(TRANSFORMATION)
            val iv = Base64.decode(ivB64, Base64.DEFAULT)
            val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            // Decryption fails if this tag length differs from the one the ciphertext was produced
            // with.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)

            // Throws if the key, IV or ciphertext don't match. The catch below then logs the
            // failure and returns null.
            val decrypted = cipher.doFinal(Base64.decode(encryptedB64, Base64.DEFAULT))
            return String(decrypted, Charsets.UTF_8)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to get API key", e)

            // Log diagnostics without touching the keystore alias.
            try {
                val processUptime = android.os.SystemClock.elapsedRealtime() -
                    android.os.Process.getStartElapsedRealtime()
                // This is computed before shouldEmitDiagnostics moves lastDiagnosticsMs, so it
                // measures the time since the previous full emission.
                val sinceLastDiagMs = SystemClock.elapsedRealtime() - lastDiagnosticsMs
                // Full diagnostics (with the keystore alias check) at most once per
                // DIAGNOSTICS_MIN_INTERVAL_MS; otherwise the alias check is skipped.
                val diag = if (shouldEmitDiagnostics()) diagnostics() else diagnostics(includeAlias = false) +
                    ", aliasThrottledForMs=$sinceLastDiagMs"
                // entryPresent=true here means a value is stored but could not be decrypted.
                FileLogger.e(
                    TAG,
                    "KEY_READ_FAILED: ${e.javaClass.simpleName}: ${e.message} " +
                        "(site=$site, sinceProcStartMs=$processUptime, " +
                        "thread=${Thread.currentThread().name}, " +
                        "causeClass=${e.cause?.javaClass?.name ?: "none"}, cause=${e.cause}, " +
                        "entryPresent=${hasApiKey()}, $diag)"
                )
            } catch (logFailure: Throwable) {
                // Fall back to logcat.
                android.util.Log.e(TAG, "Failed to log key-read failure", logFailure)
            }
            // Return null; the alias and stored key are left untouched.
            return null
        }
    }

    /**
     * Whether the stored API key can currently be decrypted.
     * Returns false both when no key is stored and when decryption fails; a failure
     * may log a KEY_READ_FAILED line.
     */
    fun probeReadable(site: String): Boolean = getApiKey(site) != null

    /**
     * Allow one full diagnostics emission per [DIAGNOSTICS_MIN_INTERVAL_MS].
     */
    private fun shouldEmitDiagnostics(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Example: last emission at 5000 and now 12000 gives 7000, so the call is throttled. At
        // 15000 it is allowed and the clock resets to 15000.
        return if (now - lastDiagnosticsMs >= DIAGNOSTICS_MIN_INTERVAL_MS) {
            lastDiagnosticsMs = now
            true
        } else false
    }

    /**
     * Snapshot of the secure store's state for failure logs: prefs file size, prefs
     * entry count and whether the keystore alias is present. Never throws.
     * With [includeAlias] false the keystore is not queried.
     */
    fun diagnostics(includeAlias: Boolean = true): String = runCatching {
        // Builds the path of the prefs XML file from the app data directory, which is the parent
        // of filesDir.
        val prefsFile = File(context.filesDir.parentFile, "shared_prefs/$PREFS_NAME.xml")
        val alias = if (!includeAlias) "throttled" else try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)
            if (keyStore.containsAlias(KEYSTORE_ALIAS)) "present" else "MISSING"
        } catch (e: Exception) {
            "unreadable(${e.javaClass.simpleName})"
        }
        // -1 means the file is absent, and -2 means the size check threw. For entries, -1 means
        // reading prefs threw.
        val bytes = runCatching { if (prefsFile.exists()) prefsFile.length() else -1L }.getOrDefault(-2L)
        val entries = runCatching { prefs.all.size }.getOrDefault(-1)
        "prefsBytes=$bytes, prefsEntries=$entries, alias=$alias"
    }.getOrElse { "diagnosticsUnavailable(${it.javaClass.simpleName})" }

    /**
     * Check if an API key is stored.
     */
    fun hasApiKey(): Boolean {
        // True for both encrypted and plaintext values, whether or not they can be decrypted.
        return prefs.contains(KEY_API_KEY)
    }

    /**
     * Clear the stored API key.
     */
    fun clearApiKey() {
        // The keystore key and the device UUID are kept, so a later save reuses the same key.
        prefs.edit()
            .remove(KEY_API_KEY)
            .remove(KEY_API_KEY_IV)
            .apply()
        android.util.Log.d(TAG, "API key cleared")
    }

    private fun ensureKeyExists() {
        try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)
            if (!keyStore.containsAlias(KEYSTORE_ALIAS)) {
                // With ciphertext stored, a new key would leave it undecryptable, so only log.
                if (prefs.contains(KEY_API_KEY) && prefs.contains(KEY_API_KEY_IV)) {
                    FileLogger.w(
                        TAG,
                        "KEYSTORE_ALIAS_MISSING_AT_BOOT: stored ciphertext present but the " +
                            "alias did not answer — NOT minting (would orphan the key). " +
                            "Reads will fail until the alias returns or the device re-provisions."
                    )
                } else {
                    generateSecretKey()
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to initialize keystore", e)
            try {
                FileLogger.w(
                    TAG,
                    "KEYSTORE_INIT_FAILED: ${e.javaClass.simpleName}: ${e.message} " +
                        "(causeClass=${e.cause?.javaClass?.name ?: "none"})"
                )
            } catch (logFailure: Throwable) {
                // ignore
            }
        }
    }

    private fun generateSecretKey() {
        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE
        )
        val spec = KeyGenParameterSpec.Builder(
            KEYSTORE_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()

        // Checked before minting: a new key over stored ciphertext leaves it undecryptable.
        val hadStoredCiphertext = runCatching {
            prefs.contains(KEY_API_KEY) && prefs.contains(KEY_API_KEY_IV)
        }.getOrDefault(false)

        keyGenerator.init(spec)
        keyGenerator.generateKey()
        android.util.Log.d(TAG, "Generated new encryption key")

        try {
            FileLogger.w(
                TAG,
                "KEY_GENERATED: new AES key minted for alias (hadStoredCiphertext=" +
                    "$hadStoredCiphertext)"
            )
            // Bugsnag is notified only when minting replaced a key that stored ciphertext depended
            // on.
            if (hadStoredCiphertext) {
                // Report regeneration over stored ciphertext, tagged with this device's id.
                Bugsnag.notify(
                    IllegalStateException("Keystore alias regenerated over stored ciphertext")
                ) { event ->
                    event.addMetadata("terminal", "deviceId", getDeviceId())
                    // Returning true keeps the event, so it is sent.
                    true
                }
            }
        } catch (logFailure: Throwable) {
            // Reporting failures must not affect key generation.
        }
    }

    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        keyStore.load(null)

        // The write path mints a key when the alias is missing. saveApiKey then overwrites both
        // entries with data under the new key.
        if (!keyStore.containsAlias(KEYSTORE_ALIAS)) {
            generateSecretKey()
        }

        // Throws if the entry is null or not a secret key. saveApiKey's catch then clears the
        // stored value (or, without a keystore, stores the plaintext value).
        val entry = keyStore.getEntry(KEYSTORE_ALIAS, null) as KeyStore.SecretKeyEntry
        return entry.secretKey
    }

    /**
     * Read-path key access: never mints an alias. Throws when the alias is absent or
     * unreadable, so getApiKey's catch records the failure. Writes use getOrCreateSecretKey.
     */
    private fun getSecretKeyForRead(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        keyStore.load(null)

        // The safe cast turns a null entry, or one of another kind, into an explicit failure.
        val entry = keyStore.getEntry(KEYSTORE_ALIAS, null) as? KeyStore.SecretKeyEntry
            ?: throw IllegalStateException("Keystore alias absent or unreadable on the read path")
        return entry.secretKey
    }
}
