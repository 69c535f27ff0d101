package me.jalvavia.data.sync

import me.jalvavia.data.model.cashdeposit.ShutoffHint

/**
 * A shutoff hint paired with the source that produced it.
 */
data class PickedShutoffHint(
    val hint: ShutoffHint,
    val source: ShutoffHintSource,
)
