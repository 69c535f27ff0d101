package me.jalvavia.data.sales

/** Why a scale label stops the sale instead of adding to it. */
data class ScanStopMessage(
    val title: String,
    val description: String,
)
