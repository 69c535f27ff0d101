/*
 * Turns the offline module switch and an optional VAT status flag into derived offline checks.
 */
package me.jalvavia.data.sync

data class OfflinePosture(
    val offlineModuleEnabled: Boolean,
    val vatStatusFlag: VatStatusFlag?
) {
    val offlineAllowed: Boolean
        get() = VatStatusOnlineOnly.offlineAllowed(offlineModuleEnabled, vatStatusFlag != null)

    /**
     * True only with the module on and a flag present.
     */
    val forcedOnlineByVatStatus: Boolean
        get() = offlineModuleEnabled && vatStatusFlag != null
}
