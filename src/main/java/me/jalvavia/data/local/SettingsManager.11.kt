package me.jalvavia.data.local

import android.content.Context

class SettingsManager(context: Context) {

    /**
     * Stored values live in this preference file. Changing its name starts from an empty file, and
     * the earlier settings are no longer read. MODE_PRIVATE keeps the file private to this app.
     */
    private val prefs = context.getSharedPreferences("jalvavia_settings", Context.MODE_PRIVATE)

    enum class Theme(val displayName: String) {
        SYSTEM("Sistemska"),
        LIGHT("Svijetla"),
        DARK("Tamna")
    }

    /**
     * App language. Only languages with [offered] set are used; any other code falls back
     * to Montenegrin.
     */
    enum class Language(val code: String, val displayName: String, val offered: Boolean) {
        /**
         * Because only MONTENEGRIN is offered, effective() maps "sr" and "en" to MONTENEGRIN as
         * well. Setting offered to true is what lets effective() return a language.
         */
        SERBIAN("sr", "Srpski", offered = false),
        ENGLISH("en", "English", offered = false),
        MONTENEGRIN("me", "Crnogorski", offered = true);

        companion object {
            /** Returns the offered language with the given code, or [MONTENEGRIN] if there is none. */
            fun effective(code: String): Language =
                entries.firstOrNull { it.code == code && it.offered } ?: MONTENEGRIN
        }
    }

    enum class ProductsViewMode(val displayName: String) {
        GRID("Mreža"),
        LIST("Lista")
    }

    /**
     * These colors stay Long, so the 0xFF... literals fit without conversion. Code that needs a
     * 32-bit ARGB Int must narrow them, as ThemePreset does with toInt().
     */
    enum class TabletGridColorScheme(val displayName: String, val backgroundColor: Long, val textColor: Long) {
        DEFAULT("Podrazumijevano", 0xFFFFFFFF, 0xFF1C1B1F),
        DARK("Tamna", 0xFF1C1B1F, 0xFFE6E1E5),
        CHARCOAL("Ugalj", 0xFF2D2D2D, 0xFFE0E0E0),
        MIDNIGHT("Ponoć", 0xFF121212, 0xFFBB86FC),
        SLATE("Škriljevac", 0xFF37474F, 0xFFECEFF1),
        BLUE("Plava", 0xFF1A7FBF, 0xFFFFFFFF),
        GREEN("Zelena", 0xFF2E7D32, 0xFFFFFFFF),
        ORANGE("Narandžasta", 0xFFE65100, 0xFFFFFFFF),
        PURPLE("Ljubičasta", 0xFF7B1FA2, 0xFFFFFFFF),
        TEAL("Tirkizna", 0xFF00796B, 0xFFFFFFFF),
        RED("Crvena", 0xFFC62828, 0xFFFFFFFF),
        INDIGO("Indigo", 0xFF303F9F, 0xFFFFFFFF),
        PINK("Roze", 0xFFAD1457, 0xFFFFFFFF),
        AMBER("Ćilibar", 0xFFFF8F00, 0xFF000000),
        CYAN("Cijan", 0xFF00838F, 0xFFFFFFFF),
        GREY("Siva", 0xFF424242, 0xFFFFFFFF),
        WARM_GREY("Topla siva", 0xFF5D4037, 0xFFFFFFFF),
        COOL_GREY("Hladna siva", 0xFF546E7A, 0xFFFFFFFF),
        LIGHT_BLUE("Svijetlo plava", 0xFFE3F2FD, 0xFF1565C0),
        LIGHT_GREEN("Svijetlo zelena", 0xFFE8F5E9, 0xFF2E7D32),
        LIGHT_PURPLE("Svijetlo ljubičasta", 0xFFF3E5F5, 0xFF7B1FA2),
        LIGHT_ORANGE("Svijetlo narandžasta", 0xFFFFF3E0, 0xFFE65100),
        LIGHT_PINK("Svijetlo roze", 0xFFFCE4EC, 0xFFC2185B),
        LIGHT_TEAL("Svijetlo tirkizna", 0xFFE0F2F1, 0xFF00796B),
        CREAM("Krem", 0xFFFFF8E1, 0xFF5D4037),
        IVORY("Slonovača", 0xFFFFFBF5, 0xFF3E2723),
        MINT("Menta", 0xFFE0F7FA, 0xFF006064),
        LAVENDER("Lavanda", 0xFFEDE7F6, 0xFF4527A0),
        PEACH("Breskva", 0xFFFFECB3, 0xFFE65100)
    }

    enum class ProductItemColor(val displayName: String, val backgroundColor: Long, val textColor: Long) {
        /**
         * The top byte of these ARGB values is alpha. DEFAULT's background of 0x00000000 has alpha
         * 0, so it paints nothing and whatever lies behind the item shows through. Only its text
         * color is opaque.
         */
        DEFAULT("Podrazumijevano", 0x00000000, 0xFF1C1B1F),
        BLUE("Plava", 0xFF1A7FBF, 0xFFFFFFFF),
        GREEN("Zelena", 0xFF2E7D32, 0xFFFFFFFF),
        ORANGE("Narandžasta", 0xFFE65100, 0xFFFFFFFF),
        PURPLE("Ljubičasta", 0xFF7B1FA2, 0xFFFFFFFF),
        TEAL("Tirkizna", 0xFF00796B, 0xFFFFFFFF),
        RED("Crvena", 0xFFC62828, 0xFFFFFFFF),
        INDIGO("Indigo", 0xFF303F9F, 0xFFFFFFFF),
        PINK("Roze", 0xFFAD1457, 0xFFFFFFFF),
        AMBER("Ćilibar", 0xFFFF8F00, 0xFF000000),
        CYAN("Cijan", 0xFF00838F, 0xFFFFFFFF),
        GREY("Siva", 0xFF424242, 0xFFFFFFFF),
        DARK("Tamna", 0xFF1C1B1F, 0xFFE6E1E5),
        LIGHT_BLUE("Svijetlo plava", 0xFFE3F2FD, 0xFF1565C0),
        LIGHT_GREEN("Svijetlo zelena", 0xFFE8F5E9, 0xFF2E7D32),
        LIGHT_PURPLE("Svijetlo ljubičasta", 0xFFF3E5F5, 0xFF7B1FA2),
        LIGHT_ORANGE("Svijetlo narandžasta", 0xFFFFF3E0, 0xFFE65100),
        LIGHT_PINK("Svijetlo roze", 0xFFFCE4EC, 0xFFC2185B),
        LIGHT_TEAL("Svijetlo tirkizna", 0xFFE0F2F1, 0xFF00796B),
        CREAM("Krem", 0xFFFFF8E1, 0xFF5D4037),
        MINT("Menta", 0xFFE0F7FA, 0xFF006064),
        LAVENDER("Lavanda", 0xFFEDE7F6, 0xFF4527A0),
        PEACH("Breskva", 0xFFFFECB3, 0xFFE65100)
    }

    enum class PortraitCartProductsViewMode(val displayName: String) {
        GRID("Mreža"),
        LIST("Lista")
    }

    enum class PortraitCartSelectionMode(val displayName: String) {
        SINGLE("Jedan artikal (zatvori)"),
        MULTIPLE("Više artikala (ostani otvoren)")
    }

    /**
     * Only the ratio of the two weights matters. A pair of 2 and 4 would split the panels the same
     * way as RATIO_1_2.
     */
    enum class TabletPanelRatio(val leftWeight: Float, val rightWeight: Float, val displayName: String) {
        RATIO_1_3(1f, 3f, "1:3 (Uzak/Širok)"),
        RATIO_1_2(1f, 2f, "1:2"),
        RATIO_2_5(2f, 5f, "2:5"),
        RATIO_1_1(1f, 1f, "1:1 (Jednako)"),
        RATIO_2_3(2f, 3f, "2:3"),
        RATIO_3_5(3f, 5f, "3:5");

        /**
         * Each fraction is that weight over the sum of both, so the two always add up to 1. For
         * RATIO_2_5 the left side gets 2/7 ≈ 0.286 and the right 5/7 ≈ 0.714, and RATIO_1_1 gives
         * 0.5 each. If both weights were 0, both fractions would be NaN, so every entry needs at
         * least one positive weight.
         */
        val leftFraction: Float get() = leftWeight / (leftWeight + rightWeight)
        val rightFraction: Float get() = rightWeight / (leftWeight + rightWeight)
    }

    enum class PrinterType(val displayName: String) {
        AUTO("Automatski"),
        SERIAL("Serijski port")
    }

    enum class SerialPortPath(val path: String, val displayName: String) {
        TTYS0("/dev/ttyS0", "ttyS0"),
        TTYS1("/dev/ttyS1", "ttyS1"),
        TTYS2("/dev/ttyS2", "ttyS2"),
        TTYS3("/dev/ttyS3", "ttyS3 (PIPO X3)"),
        TTYS4("/dev/ttyS4", "ttyS4"),
        TTYUSB0("/dev/ttyUSB0", "ttyUSB0"),
        TTYUSB1("/dev/ttyUSB1", "ttyUSB1");

        companion object {
            /**
             * Matching is exact on the full path string. "/dev/ttyS3" is found, but "ttyS3" or a
             * path with a trailing slash gives null, as does any device not listed here. Callers
             * must handle the null.
             */
            fun fromPath(path: String): SerialPortPath? =
                entries.find { it.path == path }
        }
    }

    enum class TablesViewMode {
        AUTO,      // Choose the view automatically
        GRID,      // Always use grid view
        FLOOR_PLAN // Always use floor plan view
    }

    enum class ThemePreset(
        val label: String,
        // Dark mode colors
        val darkBackground: Int,
        val darkCard: Int,
        val darkPrimary: Int,
        val darkPrimaryForeground: Int,
        val darkMuted: Int,
        val darkMutedForeground: Int,
        val darkBorder: Int,
        // Accent colors
        val primaryBg: Int,
        val primaryText: Int,
        val secondaryBg: Int,
        val secondaryText: Int,
        val dangerBg: Int,
        val dangerText: Int,
        val successBg: Int,
        val successText: Int
    ) {
        /**
         * Kotlin reads a hex literal above Int.MAX_VALUE, such as 0xFF0F1A24, as a Long, so each
         * value needs toInt(). That keeps the low 32 bits unchanged. For example, 0xFFFFFFFF
         * becomes -1, which is still opaque white as an ARGB Int.
         */
        ATLAS(
            label = "Atlas",
            darkBackground = 0xFF0F1A24.toInt(),
            darkCard = 0xFF162431.toInt(),
            darkPrimary = 0xFF5BA8D8.toInt(),
            darkPrimaryForeground = 0xFF003354.toInt(),
            darkMuted = 0xFF243342.toInt(),
            darkMutedForeground = 0xFFA8B9C5.toInt(),
            darkBorder = 0xFF4A6275.toInt(),
            primaryBg = 0xFF1A7FBF.toInt(),
            primaryText = 0xFFFFFFFF.toInt(),
            secondaryBg = 0xFF6B7280.toInt(),
            secondaryText = 0xFFFFFFFF.toInt(),
            dangerBg = 0xFFDC2626.toInt(),
            dangerText = 0xFFFFFFFF.toInt(),
            successBg = 0xFF16A34A.toInt(),
            successText = 0xFFFFFFFF.toInt()
        ),
        OCEAN(
            label = "Ocean",
            darkBackground = 0xFF0A1628.toInt(),
            darkCard = 0xFF112035.toInt(),
            darkPrimary = 0xFF38BDF8.toInt(),
            darkPrimaryForeground = 0xFF082F49.toInt(),
            darkMuted = 0xFF1E3044.toInt(),
            darkMutedForeground = 0xFF94A3B8.toInt(),
            darkBorder = 0xFF334D66.toInt(),
            primaryBg = 0xFF0369A1.toInt(),
            primaryText = 0xFFFFFFFF.toInt(),
            secondaryBg = 0xFF475569.toInt(),
            secondaryText = 0xFFFFFFFF.toInt(),
            dangerBg = 0xFFBE123C.toInt(),
            dangerText = 0xFFFFFFFF.toInt(),
            successBg = 0xFF0D9488.toInt(),
            successText = 0xFFFFFFFF.toInt()
        ),
        FOREST(
            label = "Forest",
            darkBackground = 0xFF1C1B14.toInt(),
            darkCard = 0xFF272820.toInt(),
            darkPrimary = 0xFF9CCE8B.toInt(),
            darkPrimaryForeground = 0xFF192C14.toInt(),
            darkMuted = 0xFF32342B.toInt(),
            darkMutedForeground = 0xFFBABCAD.toInt(),
            darkBorder = 0xFF515144.toInt(),
            primaryBg = 0xFF478332.toInt(),
            primaryText = 0xFFFFFFFF.toInt(),
            secondaryBg = 0xFF4B5563.toInt(),
            secondaryText = 0xFFFFFFFF.toInt(),
            dangerBg = 0xFFB91C1C.toInt(),
            dangerText = 0xFFFFFFFF.toInt(),
            successBg = 0xFF0F766E.toInt(),
            successText = 0xFFFFFFFF.toInt()
        ),
        BERRY(
            label = "Berry",
            darkBackground = 0xFF1D1824.toInt(),
            darkCard = 0xFF2A2333.toInt(),
            darkPrimary = 0xFFBAA4F9.toInt(),
            darkPrimaryForeground = 0xFF2B1A4D.toInt(),
            darkMuted = 0xFF352F41.toInt(),
            darkMutedForeground = 0xFFBDB7CB.toInt(),
            darkBorder = 0xFF534B63.toInt(),
            primaryBg = 0xFF7E62D1.toInt(),
            primaryText = 0xFFFFFFFF.toInt(),
            secondaryBg = 0xFF6B7280.toInt(),
            secondaryText = 0xFFFFFFFF.toInt(),
            dangerBg = 0xFFE11D48.toInt(),
            dangerText = 0xFFFFFFFF.toInt(),
            successBg = 0xFF047857.toInt(),
            successText = 0xFFFFFFFF.toInt()
        ),
        ROSE(
            label = "Rose",
            darkBackground = 0xFF23161C.toInt(),
            darkCard = 0xFF322128.toInt(),
            darkPrimary = 0xFFF4A6C8.toInt(),
            darkPrimaryForeground = 0xFF42182B.toInt(),
            darkMuted = 0xFF3F2D34.toInt(),
            darkMutedForeground = 0xFFCCB3BB.toInt(),
            darkBorder = 0xFF624751.toInt(),
            primaryBg = 0xFFBC4F7F.toInt(),
            primaryText = 0xFFFFFFFF.toInt(),
            secondaryBg = 0xFF6B7280.toInt(),
            secondaryText = 0xFFFFFFFF.toInt(),
            dangerBg = 0xFFDC2626.toInt(),
            dangerText = 0xFFFFFFFF.toInt(),
            successBg = 0xFF15803D.toInt(),
            successText = 0xFFFFFFFF.toInt()
        ),
        COFFEE(
            label = "Coffee",
            darkBackground = 0xFF201913.toInt(),
            darkCard = 0xFF2E251D.toInt(),
            darkPrimary = 0xFFEBAC6B.toInt(),
            darkPrimaryForeground = 0xFF391F0C.toInt(),
            darkMuted = 0xFF3B3128.toInt(),
            darkMutedForeground = 0xFFC6B8A9.toInt(),
            darkBorder = 0xFF5C4C41.toInt(),
            primaryBg = 0xFFA1682F.toInt(),
            primaryText = 0xFFFFFFFF.toInt(),
            secondaryBg = 0xFF78716C.toInt(),
            secondaryText = 0xFFFFFFFF.toInt(),
            dangerBg = 0xFFB91C1C.toInt(),
            dangerText = 0xFFFFFFFF.toInt(),
            successBg = 0xFF15803D.toInt(),
            successText = 0xFFFFFFFF.toInt()
        ),
        SLATE(
            label = "Slate",
            darkBackground = 0xFF181B1E.toInt(),
            darkCard = 0xFF24272B.toInt(),
            darkPrimary = 0xFFB2CAE4.toInt(),
            darkPrimaryForeground = 0xFF182230.toInt(),
            darkMuted = 0xFF2F3338.toInt(),
            darkMutedForeground = 0xFFB5BBC4.toInt(),
            darkBorder = 0xFF4B5058.toInt(),
            primaryBg = 0xFF4378B1.toInt(),
            primaryText = 0xFFFFFFFF.toInt(),
            secondaryBg = 0xFF64748B.toInt(),
            secondaryText = 0xFFFFFFFF.toInt(),
            dangerBg = 0xFFDC2626.toInt(),
            dangerText = 0xFFFFFFFF.toInt(),
            successBg = 0xFF15803D.toInt(),
            successText = 0xFFFFFFFF.toInt()
        ),
        ONYX(
            label = "Onyx",
            darkBackground = 0xFF000000.toInt(),
            darkCard = 0xFF121416.toInt(),
            darkPrimary = 0xFF22D3EE.toInt(),
            darkPrimaryForeground = 0xFF083344.toInt(),
            darkMuted = 0xFF1E2123.toInt(),
            darkMutedForeground = 0xFFADB6BA.toInt(),
            darkBorder = 0xFF3B4144.toInt(),
            primaryBg = 0xFF0B8092.toInt(),
            primaryText = 0xFFFFFFFF.toInt(),
            secondaryBg = 0xFF52525B.toInt(),
            secondaryText = 0xFFFFFFFF.toInt(),
            dangerBg = 0xFFDC2626.toInt(),
            dangerText = 0xFFFFFFFF.toInt(),
            successBg = 0xFF15803D.toInt(),
            successText = 0xFFFFFFFF.toInt()
        )
    }

    /**
     * Every field is nullable and defaults to null, so an instance may set any subset of the
     * colors, or none. The seven fields match ThemePreset's dark* colors by name and use the same
     * ARGB Int form.
     */
    data class DarkModeColors(
        val background: Int? = null,
        val card: Int? = null,
        val primary: Int? = null,
        val primaryForeground: Int? = null,
        val muted: Int? = null,
        val mutedForeground: Int? = null,
        val border: Int? = null
    )
}
