package me.jalvavia.ui.tables.compose

/**
 * Tap state of a row in the user-transfer picker: idle (pickable), pending (the transfer request
 * is in flight), or inert (the row no longer qualifies).
 */
internal enum class TransferUserRowState { IDLE, PENDING, INERT }
