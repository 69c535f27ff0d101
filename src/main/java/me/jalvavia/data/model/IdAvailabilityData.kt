/*
 * Wraps one flag that tells whether an identifier is available.
 */
package me.jalvavia.data.model

data class IdAvailabilityData(
    val available: Boolean
)
