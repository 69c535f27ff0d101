/*
 * Enumerates the look settings the editor can change, each with a display label and an editor
 * section. SalesLookDraft.edit scans every entry for differences, get and with map each entry to
 * one SalesLook property, and changeCount and dirtySections group changes by label and by section.
 */
package me.jalvavia.ui.settings.salesscreen

/**
 * Jedno polje editora izgleda. Vrijednost polja se čita i piše kroz `get`/`with`
 * nad [me.jalvavia.ui.sales.compose.SalesLook], a [label] i [section] određuju
 * gdje se polje prikazuje u editoru.
 */
enum class LookField(val label: String, val section: EditorSection) {
    // Režim
    TABLET_LAYOUT("Ekran", EditorSection.MODE),
    /**
     * This entry and the next two share one label, so changeCount counts edits to any of them as a
     * single change.
     */
    CATEGORY_TABS("Način prodaje", EditorSection.MODE),
    GROUPS_FLAT("Način prodaje", EditorSection.MODE),
    PORTRAIT_CART("Način prodaje", EditorSection.MODE),

    // Raspored
    PRODUCTS_VIEW("Prikaz artikala", EditorSection.LAYOUT),
    /**
     * Shares its label with TABLET_GRID_COLUMNS, so editing both adds only one to changeCount.
     */
    GRID_COLUMNS("Broj kolona", EditorSection.LAYOUT),
    TABLET_GRID_COLUMNS("Broj kolona", EditorSection.LAYOUT),
    GROUP_ROWS("Redovi grupa", EditorSection.LAYOUT),
    GROUP_SCALE("Veličina grupa", EditorSection.LAYOUT),
    PANEL_RATIO("Korpa : artikli", EditorSection.LAYOUT),
    ONLY_MAIN_CATEGORIES("Samo glavne kategorije", EditorSection.LAYOUT),
    LARGE_CATEGORY_TILES("Velike pločice kategorija", EditorSection.LAYOUT),
    CATEGORY_TILE_FRAME("Okvir pločice", EditorSection.LAYOUT),
    PORTRAIT_VIEW("Prikaz artikala u prozoru", EditorSection.LAYOUT),
    PORTRAIT_SELECTION("Odabir artikala", EditorSection.LAYOUT),
    UI_SCALE("Veličina dugmadi korpe", EditorSection.LAYOUT),

    // Pločice
    TILE_SCHEME("Boja pločica", EditorSection.TILES),
    UPPERCASE("Velika slova za nazive", EditorSection.TILES),
    PRICE_COLOR("Boja cijene artikla", EditorSection.TILES),
    TILE_BUTTON_SCALE("Veličina dugmadi u gridu", EditorSection.TILES),
    TILE_TEXT_SCALE("Veličina teksta u gridu", EditorSection.TILES),
    BORDER_STRENGTH("Debljina okvira", EditorSection.TILES),
    BORDER_OPACITY("Tamnoća okvira", EditorSection.TILES),

    // Boje
    GLOBAL_COLOR("Boja svih artikala", EditorSection.COLORS),
    /**
     * Any new entry needs its own branch in both get and with.
     */
    CATEGORY_COLORS("Boje po kategorijama", EditorSection.COLORS),
}
