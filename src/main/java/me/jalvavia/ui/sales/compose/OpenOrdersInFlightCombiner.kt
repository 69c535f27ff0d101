package me.jalvavia.ui.sales.compose

/**
 * True iff the modal flag is false AND the background refresh job is in flight.
 */
class OpenOrdersInFlightCombiner { suspend operator fun invoke(modal: Boolean, job: Boolean): Boolean =
    !modal && job }
