package me.jalvavia.ui.auth.compose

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
