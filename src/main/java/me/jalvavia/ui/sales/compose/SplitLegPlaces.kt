package me.jalvavia.ui.sales.compose

/**
 * Izmjereni položaji elemenata ploče dijeljenog plaćanja na ekranu.
 */
internal class SplitLegPlaces {
    /** Raspon svake noge, po njezinu indeksu. */
    val legs = mutableMapOf<Int, SplitSpan>()

    /** Raspon gumba za dodavanje noge. */
    var dodaj: SplitSpan? = null

    /** Je li ploča prikazana u dva okna. */
    var twoPane: Boolean = false

    /** Je li tipkovnica podignuta. */
    var keyboardUp: Boolean = false
}
