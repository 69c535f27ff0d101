/*
 * Stores the chosen language in private shared preferences and wraps a Context so that its
 * resources use that language. applyLocale reads the stored code, resolves it through
 * SettingsManager.Language.effective and builds a Locale from the result. It also changes the
 * JVM-wide default locale as a side effect. setLanguage only saves the code, so a context takes
 * the new language only when applyLocale is called again.
 */
package me.jalvavia.util

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale
import me.jalvavia.data.local.SettingsManager

object LocaleHelper {

    private const val PREFS_NAME = "app_settings"
    private const val KEY_LANGUAGE = "language"
    /**
     * Returned when nothing has been saved yet.
     */
    private const val DEFAULT_LANGUAGE = "me" // Default to Montenegrin

    /**
     * Get the saved language preference
     */
    fun getLanguage(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The elvis fallback covers a null that getString may return even when a default is
        // passed.
        return prefs.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE) ?: DEFAULT_LANGUAGE
    }

    /**
     * Set the language preference
     */
    fun setLanguage(context: Context, languageCode: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply writes asynchronously, so a getLanguage call made right after this one still reads
        // the in-memory value.
        prefs.edit().putString(KEY_LANGUAGE, languageCode).apply()
    }

    /**
     * Get a context with the saved locale applied
     */
    fun applyLocale(context: Context): Context {
        val language = getLanguage(context)
        // Resolve the stored code to the effective language before applying it.
        val effective = SettingsManager.Language.effective(language).code
        return updateResources(context, effective)
    }

    /**
     * Update the resources to use the specified locale
     */
    private fun updateResources(context: Context, languageCode: String): Context {
        val locale = createLocale(languageCode)
        // Changes the process-wide default, which affects String.format and other locale-sensitive
        // calls that don't pass a Locale.
        Locale.setDefault(locale)

        // Copies the configuration, so the original context's configuration is left unmodified.
        val config = Configuration(context.resources.configuration)
        val localeList = LocaleList(locale)
        config.setLocales(localeList)

        // Returns a new Context; the caller must use it in place of the original to see the
        // localized resources.
        return context.createConfigurationContext(config)
    }

    /**
     * Create Locale object for the given language code, ensuring Montenegrin uses Latin script
     */
    private fun createLocale(languageCode: String): Locale {
        // "me" becomes sr-Latn-ME with the Latin script set explicitly. Any code not listed is
        // passed to Locale unchanged.
        return when (languageCode) {
            // Montenegrin: Use Latin script explicitly (not Cyrillic)
            "me" -> Locale.Builder()
                .setLanguage("sr")
                .setRegion("ME")
                .setScript("Latn")
                .build()
            // Serbian: Standard Serbian locale
            "sr" -> Locale("sr", "RS")
            // English and others: Standard locale
            "en" -> Locale.ENGLISH
            else -> Locale(languageCode)
        }
    }

    /**
     * Get display name for language code
     */
    fun getLanguageDisplayName(languageCode: String): String {
        // Each name is written in its own language, and an unknown code is shown as the code
        // itself.
        return when (languageCode) {
            "en" -> "English"
            "me" -> "Crnogorski"
            "sr" -> "Srpski"
            else -> languageCode
        }
    }
}
