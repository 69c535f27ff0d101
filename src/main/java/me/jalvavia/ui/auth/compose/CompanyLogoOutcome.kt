package me.jalvavia.ui.auth.compose

/**
 * Outcome of a logo-image fetch, reduced to a tri-state so the loader's policy is pure Kotlin
 * and unit-testable.
 */
enum class CompanyLogoOutcome {
    /** Got a 200 — the body bytes are the image. */
    IMAGE,
    /** Authoritative "this company has no renderable logo". */
    NONE,
    /** Any status without an authoritative answer; the fetch should be retried later. */
    RETRY_LATER,
}
