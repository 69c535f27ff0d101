/*
 * Pairs an optional shutoff hint with a millisecond timestamp.
 */
package me.jalvavia.data.sync

import me.jalvavia.data.model.cashdeposit.ShutoffHint

data class StampedShutoffHint(
    val hint: ShutoffHint?,
    val atMillis: Long,
)
