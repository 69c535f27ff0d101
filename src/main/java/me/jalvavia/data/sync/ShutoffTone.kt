package me.jalvavia.data.sync

/** Kartica urgency tone. */
enum class ShutoffTone { AMBER, RED }
