package me.jalvavia.ui.settings

/** Vertikalni raspon bloka na skici računa. */
internal data class ReceiptSpan(val top: Float, val bottom: Float)
