package me.jalvavia.data.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.jalvavia.data.local.VatStatusFlagStore
import me.jalvavia.util.log.FileLogger

/**
 * The signer-side reader for the PDV status.
 *
 * Owns ONLY the signer reads: heartbeat (lane A), online-sale response (lane B)
 * and the `companyTaxStatus` read (lane C). The only side effects are [flags]
 * writes and the injected [forceSignerHydration].
 */
class VatStatusSignerCheck(
    private val flags: VatStatusFlagStore,
    /** null when the signer has no value. */
    private val signerTaxEnabledRaw: () -> Boolean?,
    private val offlineModuleEnabled: () -> Boolean,
    private val fetchServerTaxEnabled: suspend () -> Boolean?,
    /** Forces a signer hydration so it picks up the current PDV status. */
    private val forceSignerHydration: (reason: String) -> Unit,
    private val scope: CoroutineScope,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    // Time of the last forced hydration; null until the first one.
    @Volatile private var lastSignerRefreshAtMs: Long? = null

    /** Current tenant-DB generation — callers capture it BEFORE the network call. */
    val generation: Long get() = flags.generation

    /**
     * The signer value for [schemaName], or null when the signer is not the
     * signer for that book.
     */
    fun signerTaxEnabledFor(schemaName: String?): Boolean? =
        if (flags.isSignerFor(schemaName)) signerTaxEnabledRaw() else null

    /** Lane A — POS heartbeat result. */
    fun onHeartbeat(
        vatStatusBlocked: Boolean?,
        generationAtRequest: Long,
        schemaName: String?,
    ) {
        // The signer value goes in only when this device signs for schemaName, and null otherwise.
        // generationAtRequest is passed as captured before the network call, so the store can tell
        // whether the flag changed while the heartbeat was in flight.
        val verdict = flags.onHeartbeat(
            vatStatusBlocked,
            generationAtRequest,
            schemaName,
            signerTaxEnabledFor(schemaName),
        )
        // Only CLEAR starts a clear attempt. The request-time generation is reused, so a flag set
        // after the heartbeat went out is not cleared by this reply.
        if (verdict == VatStatusOnlineOnly.HeartbeatVerdict.CLEAR) {
            requestClear(
                trigger = "heartbeat_unblocked",
                schemaName = schemaName,
                generationAtStart = generationAtRequest,
                acceptedClaim = null,
            )
        }
    }

    /**
     * Lane B — a sale was just accepted online. Clears an active flag iff the
     * answer carried a FIC.
     */
    fun onOnlineSuccess(
        fic: String?,
        schemaName: String?,
        acceptedClaim: Boolean?,
    ) {
        // This is a cheap early exit only. requestClear reads the flag again inside its coroutine,
        // because the flag can change before that runs.
        if (flags.activeFor(schemaName) == null) return // fast path: no flag → nothing to evaluate
        if (!VatStatusOnlineOnly.successClears(fic)) {
            FileLogger.i(
                TAG,
                "[vat-status] decision=online_only_kept reason=no_fic — the sale was " +
                    "answered without a FIC (fast-tax timeout or a PDV-change window), which " +
                    "does not prove the tax office accepts the VAT status",
            )
            return
        }
        // The generation is taken now, so this call can only clear a flag that is still unchanged
        // when the coroutine runs.
        requestClear(
            trigger = "online_success_with_fic",
            schemaName = schemaName,
            generationAtStart = flags.generation,
            acceptedClaim = acceptedClaim,
        )
    }

    /**
     * Lane C — a `companyTaxStatus` read. A signer≠server mismatch gets the
     * hydration force-fired.
     */
    fun onCompanyTaxStatusRead(
        serverTaxEnabled: Boolean,
        readFromServer: Boolean,
        schemaName: String?,
    ) {
        val signerTaxEnabled = signerTaxEnabledFor(schemaName)
        if (!VatStatusOnlineOnly.shouldRehydrateForTaxEnabledChange(
                signerTaxEnabled, serverTaxEnabled, readFromServer, offlineModuleEnabled(),
            )
        ) return
        val action = refreshOutcome(refreshSigner("companyTaxStatus"))
        FileLogger.w(
            TAG,
            "[vat-status] the offline signer's PDV status differs from " +
                "/companies/me (signer=$signerTaxEnabled, server=$serverTaxEnabled; missed " +
                "refreshCompanyData) — $action",
        )
    }

    /**
     * Forces the hydration at most [SIGNER_REFRESH_MIN_INTERVAL_MS] apart.
     * Returns whether this call forced.
     */
    fun refreshSigner(reason: String): Boolean {
        synchronized(this) {
            // One clock read serves both the check and the stored time.
            val now = nowMs()
            if (!shouldForceSignerRefresh(now, lastSignerRefreshAtMs)) return false
            // The timestamp is stored before the callback runs. A call made from inside
            // forceSignerHydration is then held back by the interval.
            lastSignerRefreshAtMs = now
        }
        forceSignerHydration(reason)
        return true
    }

    /** Outcome phrase for a refresh attempt via the one [refreshSigner] gate. */
    fun refreshOutcome(forced: Boolean): String =
        if (forced) "forcing hydration so the signer stops using the old PDV status"
        else "a hydration was forced less than 5 min ago, not repeated"

    /**
     * The clear reason is the [VatStatusOnlineOnly.SignerVerdict] vocabulary.
     * A verdict that does not clear keeps the flag and is logged.
     */
    private fun requestClear(
        trigger: String,
        schemaName: String?,
        generationAtStart: Long,
        acceptedClaim: Boolean?,
    ) {
        // This runs on scope, not the caller's thread, because fetchServerTaxEnabled can suspend
        // on a network read.
        scope.launch {
            // The flag may already be gone by the time this runs. In that case there is nothing to
            // clear or log.
            val flag = flags.activeFor(schemaName) ?: return@launch
            if (VatStatusOnlineOnly.taxOfficeAcceptsRefusedClaim(acceptedClaim, flag.refusedClaim)) {
                // The tax office accepted the very claim the flag refused: clear
                // without asking the server, unless the flag changed meanwhile.
                flags.clearIfUnchangedSince(
                    "tax_office_accepts_refused_claim",
                    generationAtStart,
                )
                return@launch
            }
            val signer = signerTaxEnabledFor(schemaName)
            val verdict = VatStatusOnlineOnly.verdictFromRefusedClaim(
                offlineModuleEnabled = offlineModuleEnabled(),
                refusedClaim = flag.refusedClaim,
                signer = signer,
            )
            // The server is asked only when the local verdict cannot decide, and only when the
            // response carried no accepted claim. The fetch may return null, and that null goes
            // straight to verdictFromServer.
            val decisive = if (verdict == VatStatusOnlineOnly.SignerVerdict.NEEDS_SERVER_VALUE) {
                // Ask the server only when the response carried no accepted claim.
                val server = acceptedClaim ?: fetchServerTaxEnabled()
                VatStatusOnlineOnly.verdictFromServer(signer, server)
            } else verdict
            if (decisive.clears) {
                flags.clearIfUnchangedSince(
                    "${trigger}_${decisive.reason}", generationAtStart,
                )
            } else {
                // The && stops early, so refreshSigner runs only for verdicts that ask for
                // rehydration. Other verdicts never use up the 5-minute window.
                val refreshed = decisive.rehydrates && refreshSigner("$trigger:${decisive.reason}")
                FileLogger.i(
                    TAG,
                    "[vat-status] decision=online_only_kept reason=${decisive.reason} " +
                        "(trigger=$trigger, signer=$signer, refusedClaim=${flag.refusedClaim})" +
                        if (decisive.rehydrates) " — ${refreshOutcome(refreshed)}" else "",
                )
            }
        }
    }

    // Example for shouldForceSignerRefresh with the last force at 1_000_000: now=1_200_000 gives a
    // gap of 200_000, below 300_000, so it returns false. now=1_300_000 returns true. now=900_000
    // also returns true, so a clock moved back cannot block refreshes.
    companion object {
        private const val TAG = "VatStatusSigner"

        /** Minimum spacing between forced signer hydrations. */
        const val SIGNER_REFRESH_MIN_INTERVAL_MS = 5L * 60_000L

        /** Whether a signer re-firing is due; a clock that went back also allows it. */
        fun shouldForceSignerRefresh(
            nowMs: Long,
            lastForcedAtMs: Long?,
            minIntervalMs: Long = SIGNER_REFRESH_MIN_INTERVAL_MS,
        ): Boolean = lastForcedAtMs == null ||
            nowMs - lastForcedAtMs >= minIntervalMs ||
            nowMs < lastForcedAtMs
    }
}
