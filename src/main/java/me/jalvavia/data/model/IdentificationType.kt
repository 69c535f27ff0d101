/*
 * Five customer identification document types that Gson maps by their constant names. Each type
 * has three Serbian labels, and the companion turns a raw code into a receipt label.
 */
package me.jalvavia.data.model

import com.google.gson.annotations.SerializedName

/**
 * Tip identifikacionog dokumenta kupca.
 */
enum class IdentificationType {
    @SerializedName("PIB") PIB,
    @SerializedName("JMBG") JMBG,
    @SerializedName("PASS") PASS,
    @SerializedName("ID") ID,
    @SerializedName("VAT") VAT;

    fun getDisplayName(): String = when (this) {
        PIB -> "PIB"
        JMBG -> "JMBG"
        PASS -> "Pasoš"
        ID -> "Lična karta"
        VAT -> "PDV broj"
    }

    /** Puno ime tipa. */
    fun getLongName(): String = when (this) {
        PIB -> "PIB (Poreski identifikacioni broj)"
        JMBG -> "JMBG (Jedinstveni matični broj građana)"
        PASS -> "Pasoš"
        ID -> "Lična karta"
        VAT -> "PDV broj (VAT number)"
    }

    /** Kratka oznaka tipa. */
    fun getShortName(): String = when (this) {
        PIB -> "PIB"
        JMBG -> "JMBG"
        PASS -> "Pasoš"
        ID -> "Lična karta"
        // Only for VAT does the short label differ from the display label, which has no "(VAT)".
        VAT -> "PDV broj (VAT)"
    }

    /**
     * receiptLabelOf trims the code and matches it against constant names, ignoring case. " pass "
     * gives "Pasoš", while null, blank or the label "Pasoš" itself fall back to PIB and give
     * "PIB".
     */
    companion object {
        /**
         * Oznaka tipa identifikacije za račun; nepoznat ili prazan kod daje "PIB".
         */
        fun receiptLabelOf(code: String?): String =
            (entries.firstOrNull { it.name.equals(code?.trim(), ignoreCase = true) } ?: PIB).getDisplayName()
    }
}
