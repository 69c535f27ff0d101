package me.jalvavia.ui.sales.compose

/** Načini prikaza ekrana prodaje, s nazivom i kratkim opisom za podešavanja. */
enum class SalesMode(val label: String, val hint: String) {
    /**
     * salesModeOf chooses the constant. These texts are only for display in settings.
     */
    DROPDOWN("Padajuća lista", "Grupe u padajućoj listi"),
    GROUPS("Po grupama", "PIĆE / HRANA / OSTALO, pa grupe"),
    GROUPS_FLAT("Sve kategorije zajedno", "Sve grupe u jednom nizu"),
    CART_ALWAYS("Korpa uvijek vidljiva", "Korpa na ekranu, artikli na „Dodaj artikal“");
}
