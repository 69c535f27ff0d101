package me.jalvavia.util

import java.util.Locale

/**
 * API vraća tip plaćanja (npr. BANKNOTE = gotovina). U UI-ju pokažemo srpski naziv
 * umjesto sirove šifre; OTHER-CASH ima poseban tekst za gotovinski račun.
 */
object PaymentMethodLabels {

    /** Naziv za tip iz API-ja; nepoznat tip vraća se kakav jeste, prazan kao "Nepoznato". */
    fun forApiType(type: String?): String {
        // normalize gives null only for null input. Unknown types come back trimmed but otherwise
        // as sent; null or blank gives "Nepoznato".
        val t = normalize(type) ?: return type?.trim()?.ifEmpty { null } ?: "Nepoznato"
        return when (t) {
            "BANKNOTE" -> "Gotovina"
            "CARD" -> "Kartica"
            "COMPANY" -> "Kompanijska kartica"
            "BUSINESSCARD" -> "Poslovna kartica"
            "ACCOUNT" -> "Virman"
            "SVOUCHER" -> "Vaučer"
            "OTHER-CASH" -> "Ostalo (gotovina)"
            "OTHER" -> "Ostalo"
            "FACTORING" -> "Faktoring"
            "ADVANCE" -> "Avans"
            "ORDER" -> "Order"
            else -> type?.trim()?.ifEmpty { null } ?: "Nepoznato"
        }
    }

    /** Tekst za gumb / račun — OTHER-CASH je gotovinski račun. */
    fun forInvoiceScreens(type: String?): String =
        if (normalize(type) == "OTHER-CASH") CASH_INVOICE_TILE else forApiType(type)

    /**
     * Only these three get shorter text; every other type matches forApiType.
     */
    fun short(type: String?): String = when (normalize(type)) {
        "OTHER-CASH" -> "Ostalo got."
        "BUSINESSCARD" -> "Poslovna kart."
        "COMPANY" -> "Kompanijska kart."
        else -> forApiType(type)
    }

    /**
     * "other_cash" becomes "OTHER-CASH"; null stays null.
     */
    private fun normalize(type: String?): String? = type?.trim()?.uppercase(Locale.ROOT)?.replace('_', '-')

    private const val CASH_INVOICE_TILE = "Gotovinski račun"
}
