package me.jalvavia.data.sync

/** Error categories of a push result that the outbox rejects instead of retrying. */
object ErrorCategory {
    const val BUSINESS_RULE = "BUSINESS_RULE"
    const val DUPLICATE = "DUPLICATE"
}
