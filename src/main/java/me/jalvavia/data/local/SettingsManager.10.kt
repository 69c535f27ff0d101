package me.jalvavia.data.local

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicInteger
import me.jalvavia.data.model.terminal.CategoryColorsRemote
import me.jalvavia.util.log.FileLogger

/**
 * Application settings manager using SharedPreferences
 */
class SettingsManager(context: Context) {

    /**
     * While the provider returns the empty default, remote category colours are always ignored.
     */
    @Volatile
    private var schemaProvider: () -> String = { "" }

    /** Valid values for the launcher landing screen (welcome → home). */
    object LandingPage {
        const val PLEASE_LOGIN = "presentation-screen"
        const val SPLASH = "splash-screen"

        /** Whether the value is one of the known (selectable in Settings) landing screens. */
        fun isValid(value: String?): Boolean = value == PLEASE_LOGIN || value == SPLASH
    }

    companion object {
        private val auditExcludedKeys: Set<String> by lazy {
            hashSetOf(Keys.HIDDEN_ADMIN_KEY)
        }
        private val auditExcludedPrefixes: List<String> by lazy {
            listOf(
                Keys.PRINT_PREFIX,
                Keys.BUTTON_COLOR_PREFIX,
                Keys.MANUAL_PRODUCT_DRAFT_PREFIX,
                Keys.CUSTOM_MANUAL_PRODUCTS_PREFIX,
                Keys.ARTICLE_MANUAL_DRAFT_PREFIX
            )
        }

        // Depth guard for remote-origin SharedPreferences edits.
        private val remoteApplyDepth = AtomicInteger(0)

        /**
         * The decrement is posted to the main looper because preference listeners run there after
         * the edit. This keeps the depth above zero until those callbacks have logged "remote".
         * Without a looper, the decrement happens at once.
         */
        private fun decrementRemoteApplyDepthDeferred() {
            val looper = runCatching { Looper.getMainLooper() }.getOrNull()
            if (looper == null) {
                remoteApplyDepth.decrementAndGet()
            } else {
                Handler(looper).post { remoteApplyDepth.decrementAndGet() }
            }
        }

        private fun readAuditValue(sp: SharedPreferences, key: String): Any? {
            // Typed getters throw on a type mismatch, so each type is tried in turn. A key holding
            // some other type yields null.
            return runCatching { sp.getString(key, null) }.getOrNull() ?:
                   runCatching { sp.getInt(key, 0) }.getOrNull() ?:
                   runCatching { sp.getBoolean(key, false) }.getOrNull() ?:
                   runCatching { sp.getFloat(key, 0f) }.getOrNull() ?:
                   runCatching { sp.getLong(key, 0L) }.getOrNull()
        }

        private var auditListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

        @Synchronized
        private fun ensureAuditListener(prefs: SharedPreferences) {
            // All instances share one listener. Keeping it in a field holds a strong reference,
            // since SharedPreferences keeps registered listeners only weakly.
            if (auditListener != null) return
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { sp, key ->
                if (key == null) return@OnSharedPreferenceChangeListener
                if (key in auditExcludedKeys) return@OnSharedPreferenceChangeListener
                if (auditExcludedPrefixes.any { key.startsWith(it) }) return@OnSharedPreferenceChangeListener
                // Any edit while a remote apply is in progress counts as remote, even one made by
                // the operator at the same moment.
                val origin = if (remoteApplyDepth.get() > 0) "remote" else "operator"
                // A removed key is logged as "auto (un-pinned)" rather than as a default value.
                val value = if (sp.contains(key)) readAuditValue(sp, key) else "auto (un-pinned)"
                FileLogger.i("SettingsManager", "[$origin] $key = $value")
            }
            auditListener = listener
            prefs.registerOnSharedPreferenceChangeListener(listener)
        }

        /**
         * Clamps the stored QR print size to 100..210.
         */
        fun effectivePrintQrSize(stored: Int): Int {
            // For example, 50 becomes 100 and 300 becomes 210.
            return stored.coerceIn(100, 210)
        }

        /** Human-readable font-weight labels (1-9). */
        fun getFontWeightLabel(weight: Int): String = when (weight) {
            1 -> "Najtanje"
            2 -> "Vrlo tanko"
            3 -> "Tanko"
            4 -> "Normalno"
            5 -> "Srednje"
            6 -> "Polu-podebljano"
            7 -> "Podebljano"
            8 -> "Jako podebljano"
            9 -> "Najdeblje"
            else -> "Normalno"
        }

        fun getBoldnessLabel(level: Int): String {
            return when (level) {
                1 -> "Tanko"
                2 -> "Regularno"
                3 -> "Normalno"
                4 -> "Srednje"
                5 -> "Podebljano"
                else -> "Normalno"
            }
        }

        fun getGrayLevelLabel(level: Int): String {
            return when (level) {
                1 -> "Najsvjetlije"
                2 -> "Svjetlo"
                3 -> "Srednje"
                4 -> "Tamno"
                5 -> "Najtamnije"
                else -> "Svjetlo"
            }
        }

        fun argbToHex(argb: Int): String {
            // Alpha is discarded, e.g. 0xFF336699 gives "#336699".
            return "#%06X".format(argb and 0xFFFFFF)
        }

        fun hexToArgb(hex: String): Int {
            val clean = hex.removePrefix("#")
            // Alpha is forced opaque, e.g. "#336699" gives 0xFF336699. Non-hex input throws
            // NumberFormatException.
            return (0xFF000000 or clean.toLong(16)).toInt()
        }
    }

    /**
     * Standard serial baud rates.
     */
    enum class BaudRate(val rate: Int, val displayName: String) {
        BAUD_9600(9600, "9600"),
        BAUD_19200(19200, "19200"),
        BAUD_38400(38400, "38400"),
        BAUD_57600(57600, "57600"),
        BAUD_115200(115200, "115200");

        companion object {
            /**
             * Returns null for any rate not listed.
             */
            fun fromRate(rate: Int): BaudRate? = entries.find { it.rate == rate }
        }
    }

    private fun applyRemoteCategoryColors(pushed: CategoryColorsRemote) {
        val schema = schemaProvider()
        val pushedSchema = pushed.schema
        // The checks run in order: a malformed push, then no logged-in company, then a company
        // mismatch. Only a push matching the current schema is stored.
        if (pushedSchema.isNullOrBlank() || pushed.colors == null) {
            FileLogger.w("SettingsManager", "[remote] categoryColors without a company or a map — ignored")
            return
        }
        if (schema.isBlank()) {
            FileLogger.i("SettingsManager", "[remote] categoryColors ignored — nobody is logged in, so the company is unknown")
            return
        }
        if (pushed.schema != schema) {
            // Wrong company — never apply it.
            FileLogger.i("SettingsManager", "[remote] categoryColors are for another company than the logged-in one — ignored")
            return
        }
        // Entries with a non-numeric id or an unknown colour name are dropped. For example, 5
        // pushed entries with 1 bad gives 4 applied and 1 skipped.
        val parsed = pushed.colors.mapNotNull { (idStr, colorName) ->
            val catId = idStr.toIntOrNull() ?: return@mapNotNull null
            val color = runCatching { ProductItemColor.valueOf(colorName) }.getOrNull()
                ?: return@mapNotNull null
            catId to color
        }.toMap()
        val dropped = pushed.colors.size - parsed.size
        setCategoryColors(schema, parsed)
        FileLogger.i(
            "SettingsManager",
            "[remote] categoryColors applied for the logged-in company: ${parsed.size} " +
                "categor${if (parsed.size == 1) "y" else "ies"}" +
                if (dropped > 0) ", $dropped entr${if (dropped == 1) "y" else "ies"} with an unknown id or colour skipped" else ""
        )
    }

    /**
     * Validate text field length against maximum.
     * Returns true if value is within limits or maxLength is 0 (no limit).
     */
    fun validateTextLength(value: String, maxLength: Int): Boolean {
        // A negative maxLength rejects every value.
        return maxLength == 0 || value.length <= maxLength
    }

    /**
     * Optional button color overrides.
     */
    data class ButtonColors(
        val primaryBackground: Int? = null,
        val primaryText: Int? = null,
        val secondaryBackground: Int? = null,
        val secondaryText: Int? = null,
        val dangerBackground: Int? = null,
        val dangerText: Int? = null,
        val successBackground: Int? = null,
        val successText: Int? = null
    )

}
