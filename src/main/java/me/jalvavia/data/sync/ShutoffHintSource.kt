package me.jalvavia.data.sync

/** Which side produced the cached hint. */
enum class ShutoffHintSource { CHECK, HYDRATION }
