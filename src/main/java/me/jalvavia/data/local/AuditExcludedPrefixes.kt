package me.jalvavia.data.local

/** Key prefixes excluded from the settings audit. */
object AuditExcludedPrefixes {
    /**
     * A new list is built on every call.
     */
    operator fun invoke(): List<String> = listOf(
        "category_color_",
        "category_colors:",
        "cash_deposit_date_",
    )
}
