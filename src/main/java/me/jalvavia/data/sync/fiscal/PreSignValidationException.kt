package me.jalvavia.data.sync.fiscal

/**
 * Thrown when the input for fiscal signing fails validation before signing.
 */
class PreSignValidationException(message: String) : IllegalStateException(message)
