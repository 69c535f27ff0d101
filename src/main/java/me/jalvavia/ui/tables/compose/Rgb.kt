package me.jalvavia.ui.tables.compose

/** A colour as three integer channels. */
internal data class Rgb(val r: Int, val g: Int, val b: Int)
