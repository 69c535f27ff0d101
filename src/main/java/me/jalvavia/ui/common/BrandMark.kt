package me.jalvavia.ui.common

/** Top-bar emblem variants. */
enum class BrandMark { COLOR, MONO }
