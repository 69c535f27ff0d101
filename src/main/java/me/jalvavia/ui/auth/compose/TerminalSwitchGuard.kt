package me.jalvavia.ui.auth.compose

import me.jalvavia.data.model.Terminal

/**
 * Result of a guard-check performed before the logged-in cashier
 * picks a different terminal.
 *
 * @property[blockingCount]    Total rows blocking the switch.
 * @property[rejectedCount]    Subset of [blockingCount] whose FIC call
 *                              was rejected.
 * @property[target]           The destination terminal.
 * @property[awaitingFicCount] Subset of [blockingCount] that still lack
 *                              a FIC reference.
 */
sealed class TerminalSwitchGuard {
    /**
     * The KDoc makes awaitingFicCount a subset of blockingCount, so it should not exceed it.
     */
    data class StillPending(
        val blockingCount: Int,
        val awaitingFicCount: Int,
        val target: Terminal
    ) : TerminalSwitchGuard()
    /**
     * rejectedCount is likewise a subset of blockingCount. No awaiting-FIC count is carried here.
     */
    data class ConfirmDrain(
        val blockingCount: Int,
        val rejectedCount: Int,
        val target: Terminal
    ) : TerminalSwitchGuard()
    /**
     * A singleton with no payload, so no target or counts carry into this state.
     */
    object Draining : TerminalSwitchGuard()
}
