package me.jalvavia.ui.tables.compose

/** An axis-aligned box on the floor plan, in plan units: top-left corner, width and height. */
data class Bounds(val x: Double, val y: Double, val w: Double, val h: Double)
