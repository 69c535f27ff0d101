package me.jalvavia.data.sync

/** The two shutoff kinds the kartica tells apart. */
enum class ShutoffReason { DEBT, LICENSE }
