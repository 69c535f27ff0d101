package me.jalvavia.data.database.entity

/**
 * Per-TCR fiscal ordinal counter for a given year.
 */
data class OrdinalCounter(
    val id: Long = 0,

    /** Business-unit TCR code. */
    val tcrCode: String,

    /** Fiscal year. */
    val year: Int,

    /** Current ordinal value issued so far. */
    val currentValue: Int,

    val createdAt: Long = System.currentTimeMillis(),

    val updatedAt: Long = System.currentTimeMillis()
)
