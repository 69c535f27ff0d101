package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.sales.compose.CategoryTileFrame
import me.jalvavia.ui.sales.compose.SalesLook

/**
 * Nacrt u kome se mijenja izgled, odvojen od uživo primijenjenog [SalesLook]-a.
 *
 * Izmjene se drže samo kao RAZLIKE po poljima u [edits], a [base] pamti vrijednosti
 * polja kakve su bile kad su prvi put izmijenjena.
 */
data class SalesLookDraft(
    val base: SalesLook,
    val edits: Map<LookField, Any?> = emptyMap(),
) {
    /** Ono što korisnik vidi: uživo vrijednosti sa primijenjenim svojim izmjenama. */
    fun effective(live: SalesLook): SalesLook {
        // Edits are laid over live, so unedited fields follow changes made elsewhere.
        var look = live
        for ((field, value) in edits) look = look.with(field, value)
        return look
    }

    /**
     * Primjenjuje promjenu nad onim što je vidljivo i bilježi SAMO polja koja su se
     * razlikovala, vrijednošću koju je napravio.
     */
    fun edit(live: SalesLook, change: (SalesLook) -> SalesLook): SalesLookDraft {
        val visible = effective(live)
        val next = change(visible)
        val merged = edits.toMutableMap()
        // Only fields the change actually altered are recorded, compared against visible rather
        // than live.
        for (field in LookField.entries) {
            val value = next.get(field)
            if (value != visible.get(field)) merged[field] = value
        }
        // Bazičnu vrijednost ažuriramo za dodana polja.
        var newBase = base
        (merged.keys - edits.keys).forEach { field -> newBase = newBase.with(field, live.get(field)) }
        // Izmjene jednake uživo vrijednosti više nisu razlika.
        return copy(
            base = newBase,
            edits = merged.filter { (field, value) -> value != live.get(field) },
        )
    }

    /** Polja koja se razlikuju od onoga što je uživo. */
    fun changes(live: SalesLook): List<LookField> =
        edits.keys.filter { field -> edits[field] != live.get(field) }

    /** Broj promjena za prikaz; polja sa istim natpisom broje se kao jedna promjena. */
    fun changeCount(live: SalesLook): Int = changes(live).map { it.label }.distinct().size

    fun isDirty(live: SalesLook): Boolean = changes(live).isNotEmpty()

    /** Sekcije koje diraju moje promjene. */
    fun dirtySections(live: SalesLook): Set<EditorSection> =
        changes(live).map { it.section }.toSet()

    /**
     * Polja koja je neko drugi mijenjao dok uređujemo.
     */
    fun conflicts(live: SalesLook): List<LookField> =
        edits.keys.filter { field -> live.get(field) != base.get(field) }

    /**
     * Izbor u sukobu: zadrži MOJU vrijednost. Baza preuzima uživo vrijednosti
     * sukobljenih polja, a izmjene ostaju.
     */
    fun keepMine(live: SalesLook): SalesLookDraft {
        var newBase = base
        // Setting base to live clears these conflicts, while edits still override live in
        // effective.
        conflicts(live).forEach { field -> newBase = newBase.with(field, live.get(field)) }
        return copy(base = newBase)
    }

    /**
     * Izbor u sukobu: prihvati tuđu vrijednost i odbaci svoju. Sukobljena polja se
     * skidaju iz izmjena.
     */
    fun takeTheirs(live: SalesLook): SalesLookDraft {
        val conflicted = conflicts(live).toSet()
        var newBase = base
        conflicted.forEach { field -> newBase = newBase.with(field, live.get(field)) }
        // Dropping the edits lets effective show the live values.
        return copy(base = newBase, edits = edits - conflicted)
    }
}

/** A draft with no edits yet: what the editor starts from and returns to on discard. */
fun SalesLook.toDraft(): SalesLookDraft = SalesLookDraft(this)

/**
 * A per-field view of a draft [SalesLook]: a generic getter/setter keyed by [LookField], so
 * differently-typed knobs can be read and replaced through one call.
 */
internal infix fun SalesLook.get(field: LookField): Any? = when (field) {
    // Exhaustive over LookField with no else branch, so adding an enum entry fails to compile here
    // until it is mapped.
    LookField.TABLET_LAYOUT -> tabletLayout
    LookField.CATEGORY_TABS -> categoryTabsStyle
    LookField.GROUPS_FLAT -> groupsFlat
    LookField.PORTRAIT_CART -> portraitCartMode
    LookField.PRODUCTS_VIEW -> productsViewMode
    LookField.GRID_COLUMNS -> gridColumns
    LookField.TABLET_GRID_COLUMNS -> tabletGridColumns
    LookField.GROUP_ROWS -> groupRows
    LookField.GROUP_SCALE -> groupScale
    LookField.PANEL_RATIO -> panelRatio
    LookField.ONLY_MAIN_CATEGORIES -> showOnlyMainCategories
    LookField.LARGE_CATEGORY_TILES -> largeCategoryTiles
    LookField.CATEGORY_TILE_FRAME -> categoryTileFrame
    LookField.PORTRAIT_VIEW -> portraitProductsViewMode
    LookField.PORTRAIT_SELECTION -> portraitSelectionMode
    LookField.UI_SCALE -> uiScale
    LookField.TILE_SCHEME -> tileScheme
    LookField.UPPERCASE -> uppercaseNames
    LookField.PRICE_COLOR -> priceTextColor
    LookField.TILE_BUTTON_SCALE -> tileButtonScale
    LookField.TILE_TEXT_SCALE -> tileTextScale
    LookField.BORDER_STRENGTH -> borderStrength
    LookField.BORDER_OPACITY -> borderOpacity
    LookField.GLOBAL_COLOR -> globalProductColor
    LookField.CATEGORY_COLORS -> categoryColors
}

/**
 * Returns a new copy and leaves the receiver unchanged. The value must already have the exact type
 * that get returns for the same field. An Int passed for GROUP_SCALE, or null for any field, fails
 * the cast with an exception instead of being converted.
 */
internal fun SalesLook.with(field: LookField, value: Any?): SalesLook = when (field) {
    // Passing back what get returned for the same field produces a look equal to the receiver.
    LookField.TABLET_LAYOUT -> copy(tabletLayout = value as Boolean)
    LookField.CATEGORY_TABS -> copy(categoryTabsStyle = value as Boolean)
    LookField.GROUPS_FLAT -> copy(groupsFlat = value as Boolean)
    LookField.PORTRAIT_CART -> copy(portraitCartMode = value as Boolean)
    LookField.PRODUCTS_VIEW -> copy(productsViewMode = value as SettingsManager.ProductsViewMode)
    LookField.GRID_COLUMNS -> copy(gridColumns = value as Int)
    LookField.TABLET_GRID_COLUMNS -> copy(tabletGridColumns = value as Int)
    LookField.GROUP_ROWS -> copy(groupRows = value as Int)
    LookField.GROUP_SCALE -> copy(groupScale = value as Float)
    LookField.PANEL_RATIO -> copy(panelRatio = value as SettingsManager.TabletPanelRatio)
    LookField.ONLY_MAIN_CATEGORIES -> copy(showOnlyMainCategories = value as Boolean)
    LookField.LARGE_CATEGORY_TILES -> copy(largeCategoryTiles = value as Boolean)
    LookField.CATEGORY_TILE_FRAME -> copy(categoryTileFrame = value as CategoryTileFrame)
    LookField.PORTRAIT_VIEW -> copy(portraitProductsViewMode = value as SettingsManager.PortraitCartProductsViewMode)
    LookField.PORTRAIT_SELECTION -> copy(portraitSelectionMode = value as SettingsManager.PortraitCartSelectionMode)
    LookField.UI_SCALE -> copy(uiScale = value as Float)
    LookField.TILE_SCHEME -> copy(tileScheme = value as SettingsManager.TabletGridColorScheme)
    LookField.UPPERCASE -> copy(uppercaseNames = value as Boolean)
    LookField.PRICE_COLOR -> copy(priceTextColor = value as Int)
    LookField.TILE_BUTTON_SCALE -> copy(tileButtonScale = value as Float)
    LookField.TILE_TEXT_SCALE -> copy(tileTextScale = value as Float)
    LookField.BORDER_STRENGTH -> copy(borderStrength = value as Int)
    LookField.BORDER_OPACITY -> copy(borderOpacity = value as Float)
    LookField.GLOBAL_COLOR -> copy(globalProductColor = value as SettingsManager.ProductItemColor)
    // Erasure means this cast only checks that value is a Map. Keys or entries of the wrong type
    // pass here and fail later, where they are read.
    LookField.CATEGORY_COLORS -> @Suppress("UNCHECKED_CAST") copy(categoryColors = value as Map<Int, SettingsManager.ProductItemColor>)
}
