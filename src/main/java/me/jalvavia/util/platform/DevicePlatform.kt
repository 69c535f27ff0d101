package me.jalvavia.util.platform

/**
 * Identifies which Android POS platform this device runs on.
 */
enum class DevicePlatform {
    CIONTEK,
    SUNMI,
    ZCS,
    INCAR,
    GENERIC;

    /**
     * displayName is an extension declared in the companion, so callers outside the enum must
     * import it to call it.
     */
    companion object {
        /** Human-readable name of the platform. */
        fun DevicePlatform.displayName(): String = when (this) {
            // This when has no else, so a new platform will not compile until it is named here.
            CIONTEK -> "Ciontek"
            SUNMI -> "Sunmi"
            ZCS -> "ZCS SmartPos"
            INCAR -> "NYX/Incar SmartPOS"
            GENERIC -> "Generic Android"
        }
    }
}
