package me.jalvavia.ui.common

/**
 * Distinct from OfflineIndicatorKind. The shared constant names do not make values convertible
 * between the two.
 */
enum class NetworkBannerKind {
    HIDDEN,
    UNSTABLE,
    OFFLINE_SELLING,
    SERVER_OFFLINE_SELLING,
    NO_INTERNET,
    NO_NETWORK,
    SERVER_ERROR,
}
