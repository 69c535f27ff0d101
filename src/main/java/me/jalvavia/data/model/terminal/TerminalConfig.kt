/*
 * Gson-mapped terminal settings; optional parts such as features and app settings stay null when
 * the JSON leaves them out.
 */
package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

data class TerminalConfig(
    @SerializedName("printerEnabled")
    val printerEnabled: Boolean = true,
    @SerializedName("soundEnabled")
    val soundEnabled: Boolean = true,
    @SerializedName("brightness")
    val brightness: Int = 80,
    @SerializedName("features")
    val features: TerminalFeatures? = null,
    @SerializedName("appSettings")
    val appSettings: AppSettings? = null,
    @SerializedName("appSettingsVersion")
    val appSettingsVersion: Int? = null
) {
    companion object {
        /**
         * Yields printer and sound on, brightness 80, and every optional part null.
         */
        fun defaults() = TerminalConfig()
    }
}
