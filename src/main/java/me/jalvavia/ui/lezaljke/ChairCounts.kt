package me.jalvavia.ui.lezaljke

/** Number of free chairs, chairs held by the current user, and chairs held by others. */
data class ChairCounts(val free: Int, val mine: Int, val other: Int)
