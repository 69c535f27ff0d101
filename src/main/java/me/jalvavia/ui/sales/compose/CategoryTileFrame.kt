package me.jalvavia.ui.sales.compose

/**
 * Vizualni okvir plocice kategorije: [NEUTRAL], [CATEGORY] ili [BAND].
 * `key` je spremljena vrijednost, `label` tekst za prikaz.
 */
enum class CategoryTileFrame(val key: String, val label: String) {
    /**
     * Keys are the saved values. Renaming one makes saved settings parse as NEUTRAL.
     */
    NEUTRAL("neutral",   "Neutralni"),
    CATEGORY("category", "U boji"),
    BAND("band",         "Traka");

    /**
     * Matching trims and lowercases, so " Band " gives BAND.
     */
    companion object {
        /** Parsira spremljeni kljuc; null/nepoznato → [NEUTRAL] (default). */
        fun of(key: String?): CategoryTileFrame =
            entries.firstOrNull { it.key == key?.trim()?.lowercase() } ?: NEUTRAL
    }
}
