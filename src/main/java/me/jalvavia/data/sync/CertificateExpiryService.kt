package me.jalvavia.data.sync

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.local.TerminalConfigStore
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.util.log.FileLogger

/**
 * Checks the validity of the hydrated client certificate
 * ([OfflineDataStore.getCertificate]) and reports its expiry status.
 *
 * Online-only terminals use the backend expiry hint from [SettingsManager]
 * instead. This is observation-only: it classifies the certificate and logs
 * the result; it does no re-fetching.
 */
class CertificateExpiryService(
    private val offlineDataStore: OfflineDataStore,
    private val terminalConfigStore: TerminalConfigStore,
    private val settingsManager: SettingsManager
) {

    /**
     * Result of a certificate-expiry check.
     */
    sealed class ExpiryStatus {
        /**
         * Certificate is valid and not expiring within the warning threshold.
         */
        object Healthy : ExpiryStatus()

        /**
         * Certificate expires within [daysLeft] days — time to re-fetch soon.
         *
         * @param daysLeft whole days until expiry (from 0 up to the warning threshold)
         * @param expiryDateDisplay the expiry date formatted for human display (dd.MM.yyyy)
         */
        data class ExpiringSoon(val daysLeft: Int, val expiryDateDisplay: String) : ExpiryStatus()

        /**
         * Certificate is already expired.
         *
         * @param daysOverdue whole days since expiry (>= 1)
         * @param expiryDateDisplay the expiry date formatted for human display (dd.MM.yyyy)
         */
        data class Expired(val daysOverdue: Int, val expiryDateDisplay: String) : ExpiryStatus()

        /**
         * No hydrated certificate is present, so there is nothing to expire.
         */
        object Missing : ExpiryStatus()

        /**
         * The expiry cannot be determined (missing `validUntil` or an error
         * during the check).
         *
         * @param reason short human-readable explanation
         */
        data class Unknown(val reason: String) : ExpiryStatus()

        /**
         * Expiry tracking does not apply (an online-only terminal with no
         * backend expiry hint). Never treated as an expiry warning.
         */
        object NotApplicable : ExpiryStatus()
    }

    /**
     * Checks the certificate's expiry status and logs the result.
     *
     * Never throws: any storage or parsing error is mapped to
     * [ExpiryStatus.Unknown].
     */
    suspend fun check(): ExpiryStatus = withContext(Dispatchers.IO) {
        try {
            // Online-only terminals never read the local certificate; they rely on the backend
            // expiry hint alone.
            if (!terminalConfigStore.isOfflineModeEnabled) {
                val expiryHint = settingsManager.certificateExpiryHint
                if (expiryHint == null) {
                    FileLogger.d(
                        TAG,
                        "Certificate check: online-only terminal, no backend expiry hint"
                    )
                    // return@withContext exits the IO block with this value; a bare return would
                    // leave check() from inside the lambda.
                    return@withContext ExpiryStatus.NotApplicable
                }
                FileLogger.d(
                    TAG,
                    "Certificate check using backend expiry hint (online-only terminal)"
                )
                return@withContext classify(expiryHint)
            }

            val certificate = offlineDataStore.getCertificate()
            if (certificate == null) {
                FileLogger.w(TAG, "No hydrated certificate found")
                return@withContext ExpiryStatus.Missing
            }
            val validUntil = certificate.validUntil
            if (validUntil == null) {
                FileLogger.w(TAG, "Hydrated certificate has no validUntil")
                // The certificate exists, so this is Unknown rather than Missing: there is simply
                // no expiry to classify.
                ExpiryStatus.Unknown("hydrated certificate has no validUntil")
            } else {
                classify(validUntil)
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "Certificate check error: ${e.message}")
            // The reason is never null. It falls back from the message to the class name to a
            // fixed word.
            ExpiryStatus.Unknown(e.message ?: e::class.simpleName ?: "exception")
        }
    }

    /**
     * Throws if validUntil is shorter than 10 characters or its prefix is not a valid date.
     * check() catches this and returns Unknown.
     */
    private fun classify(validUntil: String): ExpiryStatus {
        // Use the calendar-date prefix (YYYY-MM-DD) so a date-only value and a
        // full ISO-8601 timestamp are both decomposed to the same local calendar
        // date.
        val expiryDate = LocalDate.parse(validUntil.substring(0, 10))
        // Uses the device's default time zone, so the day count can shift by one near midnight.
        val today = LocalDate.now()
        // Whole calendar days. Expiry three days after today gives 3, expiry today gives 0, and
        // yesterday gives -1.
        val daysUntilExpiry = ChronoUnit.DAYS.between(today, expiryDate).toInt()
        val expiryDateDisplay = expiryDate.format(DISPLAY_FORMAT)

        // Log the expiry fact (dates/durations only — never certificate bytes or
        // any key material).
        FileLogger.d(TAG, "Certificate expires in $daysUntilExpiry day(s) (on $expiryDateDisplay)")

        return when {
            daysUntilExpiry < 0 -> {
                // Because this branch needs a negative count, daysOverdue is always at least 1.
                val daysOverdue = -daysUntilExpiry
                FileLogger.e(TAG, "Certificate has EXPIRED ($daysOverdue day(s) ago)")
                ExpiryStatus.Expired(daysOverdue = daysOverdue, expiryDateDisplay = expiryDateDisplay)
            }
            // Inclusive on both ends. 0 days (expires today) and 15 days warn, while 16 is
            // Healthy.
            daysUntilExpiry <= WARNING_THRESHOLD_DAYS -> {
                FileLogger.w(TAG, "Certificate expiring soon — $daysUntilExpiry day(s) left")
                ExpiryStatus.ExpiringSoon(
                    daysLeft = daysUntilExpiry,
                    expiryDateDisplay = expiryDateDisplay
                )
            }
            else -> ExpiryStatus.Healthy
        }
    }

    companion object {
        private const val TAG = "CertificateExpiry"

        /**
         * Warn when the certificate has at most this many days left.
         */
        private const val WARNING_THRESHOLD_DAYS = 15

        private val DISPLAY_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    }
}
