package me.jalvavia.ui.lezaljke

/** A chair is free, held by the current user, or held by someone else. */
enum class ChairState { FREE, MINE, OTHER }
