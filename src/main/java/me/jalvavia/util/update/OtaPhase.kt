package me.jalvavia.util.update

/**
 * Where the OTA machine actually is, in terms the operator can act on.
 */
enum class OtaPhase {

    /**
     * Nothing received yet.
     */
    PREPARING,

    /**
     * The platform is moving bytes.
     */
    DOWNLOADING,

    /**
     * There is no network to download with. Recoverable the instant one appears.
     */
    WAITING_FOR_NETWORK,

    /**
     * The platform has given up for now and is waiting before trying again.
     */
    WAITING_TO_RETRY,

    /**
     * Verified on disk. Waiting for a human to press the button.
     */
    READY,

    /**
     * A system installer prompt is up.
     */
    INSTALLING,

    /**
     * Everything has failed.
     */
    FAILED,

    /**
     * The operator cancelled.
     */
    CANCELLED,
}
