/*
 * Lists full key names for the settings audit to skip; the prefix list is kept in
 * AuditExcludedPrefixes.
 */
package me.jalvavia.data.local

/** Keys excluded from the settings audit. */
object AuditExcludedKeys {
    /**
     * Called as AuditExcludedKeys(); each call builds a new read-only set.
     */
    operator fun invoke(): Set<String> = setOf(
        "cached_company_snapshot",
        "hide_logo_on_compact_seeded",
        "category_colors_legacy_adopted",
        "shutoff_check_hint",
        "shutoff_check_at",
        "shutoff_check_schema",
        "shutoff_check_terminal_id",
    )
}
