package me.jalvavia.data.model

/** Podaci iz javnog registra. */
data class CrpsSnapshot(
    val name: String,
    val street: String,
    val city: String,
    val email: String,
    val phone: String,
)
