package me.jalvavia.data.local

import android.content.Context
import android.content.SharedPreferences
import me.jalvavia.data.sync.VatStatusFlag
import me.jalvavia.data.sync.VatStatusFlagAction
import me.jalvavia.data.sync.VatStatusFlagSource
import me.jalvavia.data.sync.VatStatusOnlineOnly
import me.jalvavia.data.sync.VatStatusOnlineOnly.HeartbeatVerdict
import me.jalvavia.util.log.FileLogger

/**
 * Persisted VAT-status flag backing the [VatStatusOnlineOnly] decision.
 *
 *  - The flag is SET on a sale rejected with `Code="44"`, or on a heartbeat reporting
 *    `vatStatusBlocked=true`.
 *  - The flag is CLEARED on a same-tenant hydrate that changed the signer's `taxEnabled`, by an
 *    explicit [clear], or when it is read for a different schema.
 *
 * Stored in its own SharedPreferences ("vat_status_flag"), scoped by `schema_name` inside the
 * flag. The recorded signer schema is kept apart from the flag keys, so a clear does not wipe it;
 * [onHydrated] records it and only compares `taxEnabled` when it matches the served schema.
 */
class VatStatusFlagStore(
    private val prefs: SharedPreferences,
    /** The resolved OFFLINE module flag — scopes this terminal's observable effect only, never
     *  the decision. Read fresh on every use. */
    private val offlineModuleEnabled: () -> Boolean,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    /** Bumped on every set and clear. A caller that reads a status before an await and acts on
     *  it afterwards snapshots this; an advanced value on return means the flag was written in
     *  between, so the read is stale. */
    @Volatile
    var generation: Long = 0L
        // Written only inside synchronized methods; @Volatile lets callers snapshot it without the
        // lock.
        private set

    // Uses the private SharedPreferences file named PREFS_NAME, separate from other app
    // preferences.
    constructor(context: Context, offlineModuleEnabled: () -> Boolean) : this(
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), offlineModuleEnabled
    )

    /** The stored flag regardless of schema, or null when inactive. */
    @Synchronized
    fun current(): VatStatusFlag? {
        // KEY_ACTIVE gates the rest; the other keys are read only while it is true.
        if (!prefs.getBoolean(KEY_ACTIVE, false)) return null
        return VatStatusFlag(
            sinceMs = prefs.getLong(KEY_SINCE_MS, 0),
            message = VatStatusOnlineOnly.messageToStore(prefs.getString(KEY_MESSAGE, null)),
            source = VatStatusFlagSource.fromWire(prefs.getString(KEY_SOURCE, null))
                ?: VatStatusFlagSource.SALE_REJECTION,
            schemaName = prefs.getString(KEY_SCHEMA, null),
            action = VatStatusFlagAction.fromWire(prefs.getString(KEY_ACTION, null)),
            refusedClaim = prefs.getString(KEY_REFUSED_CLAIM, null)?.toBooleanStrictOrNull(),
        )
    }

    /** The flag for the tenant this terminal drives, or null. A flag that does not apply to
     *  [schemaName] is invisible to this terminal and cleared now — logged as its own
     *  decision. */
    @Synchronized
    fun activeFor(schemaName: String?): VatStatusFlag? {
        val flag = current() ?: return null
        if (VatStatusOnlineOnly.appliesTo(flag, schemaName)) return flag
        writeCleared()
        FileLogger.i(
            TAG,
            "[vat-status] decision=online_only_cleared reason=other_company — " +
                "the flag was learned for schema=${flag.schemaName}, this session sells for " +
                "schema=$schemaName"
        )
        return null
    }

    /** SET (or UPDATE) the flag. Returns true when it transitioned inactive→active — only the
     *  transition is logged. An update of an already-active flag returns false. The
     *  message/schema/refused-claim prefer the new value and fall back to the old flag's;
     *  `since` stays the first observation in an episode. */
    @Synchronized
    fun set(
        source: VatStatusFlagSource,
        action: VatStatusFlagAction,
        refusedClaim: Boolean?,
        payloadMessage: String?,
        schemaName: String?,
    ): Boolean {
        // activeFor rather than current: a flag stored for another schema is cleared here first
        // (bumping generation), so this write starts a fresh episode with a new since and reports
        // a transition.
        val existing = activeFor(schemaName)
        val flag = VatStatusFlag(
            sinceMs = existing?.sinceMs ?: nowMs(),
            message = if (!payloadMessage.isNullOrBlank() || existing == null) {
                VatStatusOnlineOnly.messageToStore(payloadMessage)
            } else existing.message,
            source = source,
            schemaName = schemaName?.takeIf { it.isNotBlank() } ?: existing?.schemaName,
            action = action,
            refusedClaim = refusedClaim ?: existing?.refusedClaim,
        )
        // commit is synchronous, so the flag is on disk before generation moves and before the
        // caller is told the outcome.
        prefs.edit()
            .putBoolean(KEY_ACTIVE, true)
            .putLong(KEY_SINCE_MS, flag.sinceMs)
            .putString(KEY_MESSAGE, flag.message)
            .putString(KEY_SOURCE, flag.source.wire)
            .putString(KEY_SCHEMA, flag.schemaName)
            .putString(KEY_ACTION, flag.action.wire)
            .putString(KEY_REFUSED_CLAIM, flag.refusedClaim?.toString())
            .commit()
        // Bumped on updates too, not only on the inactive→active transition, so a snapshot taken
        // before any write goes stale.
        generation++
        if (existing != null) return false
        val trigger = when (source) {
            VatStatusFlagSource.SALE_REJECTION -> "a sale was refused with Code=44"
            VatStatusFlagSource.HEARTBEAT -> "the heartbeat reports vatStatusBlocked=true"
        }
        FileLogger.w(
            TAG,
            "[vat-status] decision=online_only_set source=${source.wire} action=${action.wire} " +
                "refusedClaim=${flag.refusedClaim} — $trigger; ${effectWhileFlagged()} " +
                "(schema=${flag.schemaName})"
        )
        return true
    }

    /** Classify a sale rejection and set the flag accordingly. See
     *  [VatStatusOnlineOnly.shouldSetFlag]. The rejected payload's `refusedClaim` / message /
     *  `schemaName` are handed to [set]. */
    @Synchronized
    fun onCode44Rejection(
        cisFaultCode: Int?,
        markerPresent: Boolean,
        mismatchAction: String?,
        refusedClaim: Boolean?,
        payloadMessage: String?,
        schemaName: String?,
    ) {
        val shouldSet = VatStatusOnlineOnly.shouldSetFlag(cisFaultCode, markerPresent, mismatchAction)
        if (!shouldSet) {
            // The window case is the one named non-setting action; every other refusal is logged
            // as not_code44.
            val window = mismatchAction == "reject_in_window"
            val flagActive = activeFor(schemaName) != null
            FileLogger.i(
                TAG,
                "[vat-status] decision=online_only_not_set reason=" +
                    (if (window) "pdv_change_window" else "not_code44") +
                    " (action=$mismatchAction, cisFaultCode=$cisFaultCode) — " +
                    (if (window) "support already switched PDV status and the backend saves " +
                        "cash/card receipts inside the window, so offline issuing stays allowed"
                    else "not a VAT status rejection") +
                    (if (flagActive) "; the flag already active stays until the signer checks out" else "")
            )
            return
        }
        set(
            source = VatStatusFlagSource.SALE_REJECTION,
            action = VatStatusFlagAction.fromWire(mismatchAction),
            refusedClaim = refusedClaim,
            payloadMessage = payloadMessage,
            schemaName = schemaName,
        )
    }

    /** Clears the flag. No-op when already inactive. */
    @Synchronized
    fun clear(reason: String): Boolean {
        // current, not activeFor: an explicit clear removes the flag whatever schema it was
        // learned for.
        val flag = current() ?: return false
        writeCleared()
        // Integer division truncates: 179_999 ms active logs as 2 min. The floor keeps a clock set
        // back from logging a negative duration.
        val minutes = ((nowMs() - flag.sinceMs) / 60_000L).coerceAtLeast(0)
        FileLogger.i(
            TAG,
            "[vat-status] decision=online_only_cleared reason=$reason " +
                "(was source=${flag.source.wire} action=${flag.action.wire}, active $minutes min) — " +
                if (offlineModuleEnabled()) "offline issuing allowed again"
                else "no effect on this terminal (OFFLINE module off)"
        )
        return true
    }

    /** Check + clear as one synchronized step: a flag written after [generationAtStart] was
     *  snapshotted is kept. */
    @Synchronized
    fun clearIfUnchangedSince(reason: String, generationAtStart: Long): Boolean {
        // Any set or clear since the snapshot counts, including an update of an already-active
        // flag or a clear of a foreign-schema flag by activeFor.
        if (generation != generationAtStart) {
            if (current() != null) {
                FileLogger.i(
                    TAG,
                    "[vat-status] decision=online_only_kept reason=flag_written_during_check " +
                        "(trigger=$reason)"
                )
            }
            return false
        }
        return clear(reason)
    }

    /** The heartbeat seam: interprets one `vatStatusBlocked` reading. `null` ⇒ NO_CHANGE.
     *  Otherwise the verdict comes from [VatStatusOnlineOnly.heartbeatVerdict]; SET writes the
     *  flag, the in-flight verdicts are logged. Returns the verdict to the caller. */
    @Synchronized
    fun onHeartbeat(
        vatStatusBlocked: Boolean?,
        generationAtRequest: Long,
        schemaName: String?,
        signerClaimAtArm: Boolean?,
    ): HeartbeatVerdict {
        // A missing reading decides nothing: no generation check, no log, the flag is left as is.
        if (vatStatusBlocked == null) return HeartbeatVerdict.NO_CHANGE
        val flagActive = activeFor(schemaName) != null
        val generationChanged = generation != generationAtRequest
        val verdict = VatStatusOnlineOnly.heartbeatVerdict(
            vatStatusBlocked, flagActive, generationChanged
        )
        when (verdict) {
            // The refused claim recorded is the signer's claim when the heartbeat was armed, not
            // its current one.
            HeartbeatVerdict.SET -> set(
                source = VatStatusFlagSource.HEARTBEAT,
                action = VatStatusFlagAction.BLOCK,
                refusedClaim = signerClaimAtArm,
                payloadMessage = null,
                schemaName = schemaName,
            )
            HeartbeatVerdict.NOT_SET_IN_FLIGHT -> FileLogger.i(
                TAG,
                "[vat-status] decision=online_only_not_set reason=heartbeat_in_flight — " +
                    "the heartbeat answered vatStatusBlocked=true, but the flag was written while " +
                    "that heartbeat was in flight; the next one decides"
            )
            HeartbeatVerdict.KEEP_SET_DURING_REQUEST -> FileLogger.i(
                TAG,
                "[vat-status] decision=online_only_kept reason=heartbeat_in_flight — " +
                    "the heartbeat answered vatStatusBlocked=false, but the flag was set while " +
                    "that heartbeat was in flight; the next one decides"
            )
            else -> Unit
        }
        return verdict
    }

    /**
     * A completed hydration. A non-blank [schemaName] is recorded as the signer schema. When a
     * flag is active for [schemaName]: a hydration for a schema other than the previously
     * recorded one only logs; for the same schema a changed `taxEnabled` clears the flag,
     * otherwise the flag is kept.
     */
    @Synchronized
    fun onHydrated(previousSigner: Boolean?, newSigner: Boolean?, schemaName: String?) {
        val recordedSignerSchema = prefs.getString(KEY_SIGNER_SCHEMA, null)
        val sameTenant = VatStatusOnlineOnly.sameTenant(recordedSignerSchema, schemaName)
        // Runs after the recorded schema is read, so sameTenant compares against the previous
        // hydration; reading after this write would always match a non-blank schema. A null or
        // blank schema leaves the recorded one in place.
        if (!schemaName.isNullOrBlank()) {
            prefs.edit().putString(KEY_SIGNER_SCHEMA, schemaName).commit()
        }
        // A flag for another schema is cleared here, so the branches below only see a flag that
        // applies to schemaName.
        if (activeFor(schemaName) == null) return
        when {
            !sameTenant -> FileLogger.i(
                TAG,
                "[vat-status] decision=online_only_kept reason=signer_new_company — first hydration " +
                    "recorded for schema=$schemaName, nothing to compare; " +
                    "the signer now has taxEnabled=$newSigner"
            )
            // Reached only for the same tenant, so previousSigner and newSigner describe the same
            // signer.
            VatStatusOnlineOnly.taxEnabledChanged(previousSigner, newSigner) ->
                clear("tax_enabled_changed:hydration ($previousSigner→$newSigner)")
            else -> FileLogger.i(
                TAG,
                "[vat-status] decision=online_only_kept reason=signer_unchanged — hydration done, flag " +
                    "kept: signer already had taxEnabled=$newSigner"
            )
        }
    }

    /** The same-tenant gate: whether the recorded signer schema matches [schemaName]. */
    @Synchronized
    fun isSignerFor(schemaName: String?): Boolean =
        VatStatusOnlineOnly.sameTenant(prefs.getString(KEY_SIGNER_SCHEMA, null), schemaName)

    private fun effectWhileFlagged(): String {
        // The flag is recorded regardless; the OFFLINE module only decides what the log says
        // about this terminal's effect.
        return if (offlineModuleEnabled()) {
            "until the offline signer stops holding the refused status " +
                "this terminal sells online-only (no pre-sign, no 2s budget, no outbox fallback)"
        } else {
            "no effect on this terminal (OFFLINE module off)"
        }
    }

    private fun writeCleared() {
        prefs.edit().apply {
            // Only the flag keys are removed; signer_schema survives, so a later hydration can
            // still tell same tenant from new company.
            FLAG_KEYS.forEach { remove(it) }
            commit()
        }
        generation++
    }

    companion object {
        const val PREFS_NAME = "vat_status_flag"
        private const val TAG = "VatStatusFlag"
        private const val KEY_ACTIVE = "active"
        private const val KEY_SINCE_MS = "since_ms"
        private const val KEY_MESSAGE = "message"
        private const val KEY_SOURCE = "source"
        private const val KEY_SCHEMA = "schema_name"
        private const val KEY_ACTION = "action"
        private const val KEY_REFUSED_CLAIM = "refused_claim"
        private val FLAG_KEYS = listOf(
            KEY_ACTIVE, KEY_SINCE_MS, KEY_MESSAGE, KEY_SOURCE,
            KEY_SCHEMA, KEY_ACTION, KEY_REFUSED_CLAIM,
        )

        /** The recorded signer schema (see [onHydrated]). Not part of the flag, so a clear
         *  does not remove it. */
        private const val KEY_SIGNER_SCHEMA = "signer_schema"
    }
}
