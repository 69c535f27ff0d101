package me.jalvavia.data.sync

import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption
import me.jalvavia.util.FiscalErrorParser

/**
 * Pure decision logic for the CIS 44 PDV-status path: when the flag is set or
 * cleared, how the signer is reconciled, and the online-only gate while the
 * flag is active.
 */
object VatStatusOnlineOnly {

    // Mismatch actions reported by the server heartbeat.
    const val ACTION_BLOCK = "block"
    const val ACTION_REJECT_IN_WINDOW = "reject_in_window"
    const val ACTION_STALE_TERMINAL = "stale_terminal"

    // Fallback message stored when the payload carries none.
    const val DEFAULT_MESSAGE =
        "Poreska uprava vodi firmu sa drugačijim PDV statusom nego što je upisano u Atlasu. Račun nije izdat — pozovite podršku da uskladi PDV status. (Code=44)"

    const val HELD_SALE_TITLE = "Račun nije izdat"

    // Shown when a sale is held because an offline initial deposit is still being sent.
    const val HELD_DEPOSIT_TEXT =
        "Kasa još šalje Poreskoj upravi početni depozit unijet bez interneta. Dok PDV status firme nije usklađen, račun se izdaje tek kad se depozit pošalje — pokušajte ponovo za nekoliko sekundi, a ako se poruka ponavlja, javite se podršci. (Code=44)"
    const val HELD_DEPOSIT_MESSAGE =
        "$HELD_SALE_TITLE\n\n$HELD_DEPOSIT_TEXT"

    // Shown when a sale is held because offline invoices are still being sent.
    const val HELD_SALE_TEXT =
        "Kasa još šalje Poreskoj upravi račune izdate bez interneta. Dok PDV status firme nije usklađen, novi račun se izdaje tek kad se oni pošalju — pokušajte ponovo za nekoliko sekundi, a ako se poruka ponavlja, javite se podršci. (Code=44)"
    const val HELD_SALE_MESSAGE =
        "$HELD_SALE_TITLE\n\n$HELD_SALE_TEXT"

    // Detail line shown on a connection failure while the flag forces online-only.
    const val NO_CONNECTION_DETAILS =
        "Nema veze sa serverom. Dok se PDV status firme ne uskladi sa Poreskom upravom, računi se izdaju samo uz internet konekciju — provjerite internet i pokušajte ponovo."

    /** Pending-reason tag on a document parked behind a code-44 block. */
    const val PENDING_REASON_CODE44_RETRY = "code44_retry"

    // Matches the IsIssuerInVAT attribute in signed fiscal XML.
    private val IS_ISSUER_IN_VAT = Regex("\\bIsIssuerInVAT\\s*=\\s*\"(true|false)\"", RegexOption.IGNORE_CASE)

    /** Pro-forma invoices are not affected by the flag. */
    fun flagAppliesTo(invType: String?): Boolean = !invType.equals("PROFORMA", ignoreCase = true)

    fun shouldRehydrateForStaleTerminal(mismatchAction: String?, offlineModuleEnabled: Boolean): Boolean =
        offlineModuleEnabled && mismatchAction == ACTION_STALE_TERMINAL

    /**
     * A reject_in_window action never sets the flag, even when fault code 44 or the marker is
     * present. Any other non-null action sets it on its own.
     */
    fun shouldSetFlag(cisFaultCode: Int?, markerPresent: Boolean, mismatchAction: String?): Boolean =
        mismatchAction != ACTION_REJECT_IN_WINDOW &&
            (mismatchAction != null || markerPresent || cisFaultCode == 44)

    /** The refused claim is the opposite of the tax office's value, else the signed claim. */
    fun refusedClaim(taxOfficeInVat: Boolean?, signedClaim: Boolean?): Boolean? =
        if (taxOfficeInVat != null) !taxOfficeInVat else signedClaim

    /** Reads `IsIssuerInVAT` from signed fiscal XML; null when absent. */
    fun claimFromSignedXml(signedXml: String?): Boolean? {
        if (signedXml.isNullOrBlank()) return null
        // Only the first attribute in the XML is read. Matching ignores case, so "TRUE" yields
        // true, and no match yields null.
        return IS_ISSUER_IN_VAT.find(signedXml)
            ?.groupValues
            ?.get(1)
            ?.lowercase(Locale.ROOT)
            ?.let { it == "true" }
    }

    /** A flag without a schema applies everywhere; otherwise only to a matching or unknown schema. */
    fun appliesTo(flag: VatStatusFlag, schemaName: String?): Boolean {
        // A blank schema on the request side counts as a match, so an unknown schema never escapes
        // a schema-bound flag.
        if (!flag.schemaName.isNullOrBlank()) {
            if (!schemaName.isNullOrBlank() && flag.schemaName != schemaName) {
                return false
            }
        }
        return true
    }

    /**
     * Two blank tenants never count as the same tenant.
     */
    fun sameTenant(a: String?, b: String?): Boolean =
        !a.isNullOrBlank() && !b.isNullOrBlank() && a == b

    /**
     * Surrounding whitespace is trimmed, so "  x " is stored as "x". A blank payload falls back to
     * DEFAULT_MESSAGE.
     */
    fun messageToStore(payloadMessage: String?): String =
        payloadMessage?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_MESSAGE

    /** A successful fiscalization clears the flag only when a FIC was returned. */
    fun successClears(fic: String?): Boolean = !fic.isNullOrBlank()

    /**
     * A null on either side is treated as no change, not as a flip.
     */
    fun taxEnabledChanged(previous: Boolean?, current: Boolean?): Boolean =
        previous != null && current != null && previous != current

    fun shouldRehydrateForTaxEnabledChange(
        signer: Boolean?,
        server: Boolean?,
        readFromServer: Boolean,
        offlineModuleEnabled: Boolean,
    ): Boolean = readFromServer && offlineModuleEnabled && taxEnabledChanged(signer, server)

    /**
     * A flag written while this heartbeat was in flight outranks the heartbeat's reading. The flag
     * is then neither set (already written) nor cleared (the newer write wins).
     */
    fun heartbeatVerdict(
        vatStatusBlocked: Boolean?,
        flagActive: Boolean,
        flagWrittenDuringRequest: Boolean,
    ): HeartbeatVerdict = when (vatStatusBlocked) {
        // A null reading means the heartbeat said nothing about VAT status, so the flag is left as
        // is.
        null -> HeartbeatVerdict.NO_CHANGE
        true -> when {
            flagActive -> HeartbeatVerdict.NO_CHANGE
            flagWrittenDuringRequest -> HeartbeatVerdict.NOT_SET_IN_FLIGHT
            else -> HeartbeatVerdict.SET
        }
        false -> when {
            !flagActive -> HeartbeatVerdict.NO_CHANGE
            flagWrittenDuringRequest -> HeartbeatVerdict.KEEP_SET_DURING_REQUEST
            else -> HeartbeatVerdict.CLEAR
        }
    }

    /**
     * Two nulls do not count as agreement.
     */
    fun taxOfficeAcceptsRefusedClaim(acceptedClaim: Boolean?, refusedClaim: Boolean?): Boolean =
        acceptedClaim != null && refusedClaim != null && acceptedClaim == refusedClaim

    /**
     * The order of checks matters. With the offline module off there is no signer to reconcile, so
     * the flag clears before any claim is examined.
     */
    fun verdictFromRefusedClaim(
        offlineModuleEnabled: Boolean,
        refusedClaim: Boolean?,
        signer: Boolean?,
    ): SignerVerdict = when {
        !offlineModuleEnabled -> SignerVerdict.CLEAR_NO_SIGNER
        refusedClaim == null -> SignerVerdict.NEEDS_SERVER_VALUE
        signer == null -> SignerVerdict.KEEP_SIGNER_UNKNOWN
        // The signer still holds the value the tax office refused, so the flag stays and the
        // signer is rehydrated.
        signer == refusedClaim -> SignerVerdict.KEEP_SIGNER_STILL_REFUSED
        else -> SignerVerdict.CLEAR_SIGNER_VERIFIED
    }

    fun verdictFromServer(signer: Boolean?, server: Boolean?): SignerVerdict = when {
        // Without a server value the signer cannot be checked. The flag is kept, and nothing is
        // rehydrated.
        server == null -> SignerVerdict.KEEP_UNVERIFIED
        signer == null -> SignerVerdict.KEEP_SIGNER_UNKNOWN
        signer == server -> SignerVerdict.CLEAR_SIGNER_VERIFIED
        else -> SignerVerdict.KEEP_SIGNER_STALE
    }

    /**
     * Only pending documents parked with the code-44 reason qualify. alreadyMarked tells a first
     * retry from a repeat.
     */
    fun ficPendingAction(status: String?, pendingReason: String?, alreadyMarked: Boolean): FicPendingAction =
        if (status == "pending" && pendingReason == PENDING_REASON_CODE44_RETRY) {
            if (alreadyMarked) FicPendingAction.CODE44_RETRY_AGAIN else FicPendingAction.CODE44_RETRY_FIRST
        } else {
            FicPendingAction.NONE
        }

    /** Error shown on a connection failure while the flag forces online-only; null otherwise. */
    fun noConnectionError(
        posture: OfflinePosture,
        outcomeUnknown: Boolean,
        routedOrOnlineOnlyType: Boolean,
    ): FiscalErrorParser.FiscalError? {
        val vatStatusFlag = posture.vatStatusFlag
        // No error is built when the outcome is unknown or the type is routed or online-only
        // anyway. The caller then gets null.
        if (posture.forcedOnlineByVatStatus && vatStatusFlag != null && !outcomeUnknown && !routedOrOnlineOnlyType) {
            return FiscalErrorParser.FiscalError(null, vatStatusFlag.message, NO_CONNECTION_DETAILS, true)
        }
        return null
    }

    fun noConnectionDisplayMessage(flag: VatStatusFlag): String =
        "${flag.message}\n\nDetalji: $NO_CONNECTION_DETAILS"

    /** Collapses line breaks so the text fits on one log line. */
    fun flattenForLog(text: String): String =
        text.replace("\n\n", " — ").replace('\n', ' ')

    /**
     * An active flag disables offline issuing even when the offline module is enabled.
     */
    fun offlineAllowed(offlineModuleEnabled: Boolean, flagActive: Boolean): Boolean =
        offlineModuleEnabled && !flagActive

    /**
     * Only cash sales wait for unsynced initial deposits.
     */
    fun shouldHoldForUnsyncedInitialDeposit(
        forcedOnlineByVatStatus: Boolean,
        routedOrOnlineOnlyType: Boolean,
        isCashSale: Boolean,
        unsyncedInitialDeposits: Int,
    ): Boolean = forcedOnlineByVatStatus && !routedOrOnlineOnlyType && isCashSale && unsyncedInitialDeposits > 0

    fun shouldHoldForUnsyncedOfflineInvoices(
        forcedOnlineByVatStatus: Boolean,
        routedOrOnlineOnlyType: Boolean,
        unsyncedOfflineInvoices: Int,
    ): Boolean = forcedOnlineByVatStatus && !routedOrOnlineOnlyType && unsyncedOfflineInvoices > 0

    enum class FicPendingAction {
        NONE,
        CODE44_RETRY_FIRST,
        CODE44_RETRY_AGAIN,
    }

    enum class HeartbeatVerdict {
        NO_CHANGE,
        SET,
        NOT_SET_IN_FLIGHT,
        CLEAR,
        KEEP_SET_DURING_REQUEST,
    }

    /**
     * No variant both clears and rehydrates. Only the KEEP_SIGNER_* variants rehydrate.
     */
    enum class SignerVerdict(val reason: String, val clears: Boolean, val rehydrates: Boolean) {
        CLEAR_NO_SIGNER("no_signer", true, false),
        CLEAR_SIGNER_VERIFIED("signer_verified", true, false),
        KEEP_SIGNER_STILL_REFUSED("signer_still_refused_status", false, true),
        KEEP_SIGNER_UNKNOWN("signer_unknown_rehydrating", false, true),
        KEEP_SIGNER_STALE("signer_stale_rehydrating", false, true),
        KEEP_UNVERIFIED("signer_unverified", false, false),
        NEEDS_SERVER_VALUE("refused_claim_unknown", false, false),
    }
}
