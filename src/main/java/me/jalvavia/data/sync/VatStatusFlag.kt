/*
 * Holds a VAT status flag with its start time in milliseconds, message, source, schema name,
 * action and refusal marker.
 */
package me.jalvavia.data.sync

data class VatStatusFlag(
    val sinceMs: Long,
    val message: String,
    val source: VatStatusFlagSource,
    val schemaName: String?,
    val action: VatStatusFlagAction = VatStatusFlagAction.UNKNOWN,
    val refusedClaim: Boolean? = null,
)
