/*
 * Bundles print preferences with defaults and derives scale and stroke values from them. Instances
 * come from a SettingsManager's getters, either one passed in or the application-wide one. If that
 * lookup or any getter throws, the defaults are used instead.
 */
package me.jalvavia.util

import android.content.Context
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.local.SettingsManager

/**
 * Print settings data class that holds all print-related preferences
 */
data class PrintSettings(
    val fontSize: Int = 13,
    val boldness: Int = 2,
    val qrCodeSize: Int = 190,
    val grayLevel: Int = 1,
    val lineHeightMultiplier: Float = 1.0f,
    val itemSpacing: Int = 4
) {
    /**
     * Divides by ten, so the default fontSize 13 gives 1.3.
     */
    val fontScale: Float
        get() = fontSize / 10.0f
    
    /**
     * Each boldness step adds 0.25, so the default 2 gives 0.75.
     */
    val strokeWidthMultiplier: Float
        get() = 0.25f + (boldness * 0.25f)
    
    /**
     * Holds from boldness 4 upward, where strokeWidthMultiplier reaches 1.25.
     */
    val isFakeBold: Boolean
        get() = boldness >= 4
    
    companion object {
        /**
         * Create PrintSettings from SettingsManager
         */
        fun fromSettingsManager(settingsManager: SettingsManager): PrintSettings {
            return PrintSettings(
                fontSize = settingsManager.getPrintFontSize(),
                boldness = settingsManager.getPrintBoldness(),
                qrCodeSize = settingsManager.getPrintQrCodeSize(),
                grayLevel = settingsManager.getPrintGrayLevel(),
                lineHeightMultiplier = settingsManager.getPdfLineHeight(),
                itemSpacing = settingsManager.getPdfItemSpacing()
            )
        }
        
        /**
         * Create PrintSettings from Context
         */
        fun fromContext(context: Context): PrintSettings {
            return try {
                val settingsManager = JalvaViaApplication.instance.settingsManager
                fromSettingsManager(settingsManager)
            } catch (e: Exception) {
                // Any exception yields every default value rather than propagating.
                PrintSettings()
            }
        }
    }
}
