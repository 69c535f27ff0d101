package me.jalvavia.data.local

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.jalvavia.data.model.terminal.TerminalConfig

/**
 * Persists the last known terminal configuration and the module flags locally,
 * exposing the flags as StateFlows.
 *
 * Flag setters skip the write when the value is unchanged.
 */
class TerminalConfigStore(context: Context) {

    companion object {
        private const val PREFS_NAME = "terminal_config"
        private const val KEY_PRINTER_ENABLED = "printer_enabled"
        private const val KEY_SOUND_ENABLED = "sound_enabled"
        private const val KEY_BRIGHTNESS = "brightness"
        private const val KEY_OFFLINE_MODE = "offline_mode"
        private const val KEY_TBL_MODULE = "tbl_module"
        private const val KEY_LEZALJKE_MODULE = "lezaljke_module"

        /** Version of the app settings applied locally. */
        private const val KEY_APP_SETTINGS_VERSION = "app_settings_version"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Each flow is seeded from prefs once, at construction. Afterwards it changes only through
     * this class's setters and save().
     */
    private val _offlineModeFlow = MutableStateFlow(prefs.getBoolean(KEY_OFFLINE_MODE, false))
    /**
     * Reactive stream of the terminal's persisted offline mode.
     */
    val offlineModeFlow: StateFlow<Boolean> = _offlineModeFlow.asStateFlow()

    private val _tblModuleFlow = MutableStateFlow(prefs.getBoolean(KEY_TBL_MODULE, false))
    /**
     * Reactive stream of the TBL module flag.
     */
    val tblModuleFlow: StateFlow<Boolean> = _tblModuleFlow.asStateFlow()

    private val _lezaljkeModuleFlow = MutableStateFlow(prefs.getBoolean(KEY_LEZALJKE_MODULE, false))
    /**
     * Reactive stream of the Lezaljke module flag.
     */
    val lezaljkeModuleFlow: StateFlow<Boolean> = _lezaljkeModuleFlow.asStateFlow()

    fun save(config: TerminalConfig) {
        // Offline mode is only written when the config carries it.
        val editor = prefs.edit()
            .putBoolean(KEY_PRINTER_ENABLED, config.printerEnabled)
            .putBoolean(KEY_SOUND_ENABLED, config.soundEnabled)
            .putInt(KEY_BRIGHTNESS, config.brightness)
        // When features or offlineMode is null, both the stored flag and the flow stay unchanged.
        config.features?.offlineMode?.let { editor.putBoolean(KEY_OFFLINE_MODE, it) }
        // TBL/Lezaljke flags are not written here.
        editor.apply()

        config.features?.offlineMode?.let {
            _offlineModeFlow.value = it
        }
    }

    fun getLastKnown(): TerminalConfig? {
        // The printer_enabled entry marks that save() has run. Each other value falls back to its
        // own default if it is missing.
        if (!prefs.contains(KEY_PRINTER_ENABLED)) return null
        // Features are not restored here. Offline mode and the module flags are read through their
        // own properties.
        return TerminalConfig(
            printerEnabled = prefs.getBoolean(KEY_PRINTER_ENABLED, true),
            soundEnabled = prefs.getBoolean(KEY_SOUND_ENABLED, true),
            brightness = prefs.getInt(KEY_BRIGHTNESS, 80)
        )
    }

    /**
     * Get the current config, with defaults if nothing is stored.
     */
    fun getCurrentConfig(): TerminalConfig {
        return getLastKnown() ?: TerminalConfig.defaults()
    }

    /**
     * Persisted offline mode, read from [offlineModeFlow]'s current value.
     */
    val isOfflineModeEnabled: Boolean
        get() = _offlineModeFlow.value

    fun setOfflineMode(enabled: Boolean) {
        // Equal values skip both the disk write and the flow update.
        if (_offlineModeFlow.value == enabled) return
        // Written synchronously with commit(), unlike the module flags.
        prefs.edit().putBoolean(KEY_OFFLINE_MODE, enabled).commit()
        // The flow is updated only after commit() has returned.
        _offlineModeFlow.value = enabled
    }

    /**
     * TBL module flag.
     */
    var isTblModuleEnabled: Boolean
        get() = _tblModuleFlow.value
        set(value) {
            // An unchanged value neither writes nor emits.
            if (_tblModuleFlow.value == value) return
            prefs.edit().putBoolean(KEY_TBL_MODULE, value).apply()
            _tblModuleFlow.value = value
        }

    /** Lezaljke module flag — see [isTblModuleEnabled]. */
    var isLezaljkeModuleEnabled: Boolean
        get() = _lezaljkeModuleFlow.value
        set(value) {
            if (_lezaljkeModuleFlow.value == value) return
            prefs.edit().putBoolean(KEY_LEZALJKE_MODULE, value).apply()
            _lezaljkeModuleFlow.value = value
        }

    /**
     * Version of the app settings applied locally; 0 when none is stored.
     */
    var appSettingsVersion: Int
        get() = prefs.getInt(KEY_APP_SETTINGS_VERSION, 0)
        set(value) {
            prefs.edit().putInt(KEY_APP_SETTINGS_VERSION, value).apply()
        }

    /**
     * Removes every entry, but the flows keep their current values until the next set or save.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }
}
