package me.jalvavia.data.sync.fiscal

/**
 * Thrown when the active certificate must NOT be used to sign a fiscal invoice.
 */
class CertSigningBlockedException(
    message: String,
    /** Machine-readable reason the certificate is blocked. */
    val code: String,
    /** Whole hours left, when known. */
    val hoursLeft: Int? = null,
) : IllegalStateException(message)
