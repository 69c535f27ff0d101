package me.jalvavia.util.platform

import android.os.Build

/**
 * Detects an Android emulator at runtime.
 */
object AndroidEmulator {
    /** True when running under an Android emulator. Resolved once, lazily. */
    val isRunningOnEmulator: Boolean by lazy { isEmulator(Build.HARDWARE, Build.MODEL, Build.PRODUCT) }

    /**
     * Pure classifier over three `android.os.Build` fields. String- rather
     * than `Build`-typed so it can be called with any values.
     * `hardware` equal to `ranchu` or `goldfish` (case-insensitive) is the
     * primary signal; a `model` or `product` starting with `sdk_gphone`, or a
     * `model` starting with "Android SDK built for", is the secondary one.
     */
    fun isEmulator(hardware: String?, model: String?, product: String?): Boolean {
        // A null hardware value becomes empty and never matches; lowercasing makes this check
        // case-insensitive, unlike the model and product checks below.
        val hw = (hardware ?: "").lowercase()
        if (hw == "ranchu" || hw == "goldfish") return true
        val mdl = model.orEmpty()
        val prod = product.orEmpty()
        // These prefix checks are case-sensitive.
        return mdl.startsWith("sdk_gphone") ||
               prod.startsWith("sdk_gphone") ||
               mdl.startsWith("Android SDK built for")
    }
}
