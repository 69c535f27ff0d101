package me.jalvavia.ui.auth.compose

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-account "last terminal used on this device" memory, persisted in plain (non-secret)
 * [SharedPreferences] — the terminal id only, never any credential. Keyed by [lastTerminalKey].
 */
class LastTerminalMemory(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun record(schemaName: String?, terminalId: Int) {
        // When lastTerminalKey gives no key, nothing is stored.
        val key = lastTerminalKey(schemaName) ?: return
        // Only positive terminal ids are remembered.
        if (terminalId > 0) prefs.edit().putInt(key, terminalId).apply()
    }

    fun recall(schemaName: String?): Int? {
        val key = lastTerminalKey(schemaName) ?: return null
        // A missing key reads as -1. Only positive ids are ever stored, so any non-positive value
        // maps to null.
        val id = prefs.getInt(key, -1)
        return id.takeIf { it > 0 }
    }

    private companion object {
        // Non-secret, device-local memory (never credentials).
        const val PREFS = "auth_last_terminal"
    }
}

/**
 * The key under which the last-used terminal id is remembered for a given company schema, or
 * `null` when there is no usable schema to scope the memory to.
 *
 * Falls back to `null` when [schemaName] is missing, empty, or whitespace-only.
 *
 * @param schemaName the company's schema name, used as the scope segment of the key. Trimmed;
 *   an all-whitespace value is treated as missing.
 */
internal fun lastTerminalKey(schemaName: String?): String? {
    val schema = schemaName?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // The key uses the trimmed schema, so " acme " and "acme" share one remembered terminal.
    return "last_terminal:$schema"
}
