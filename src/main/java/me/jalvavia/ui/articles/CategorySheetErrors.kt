package me.jalvavia.ui.articles

/** Field-level errors of the category sheet - a slot is non-null only when that field has an error. */
data class CategorySheetErrors(
    val name: String?,
    val type: String?,
) {
    /**
     * True only when both the name and the type slots are null.
     */
    val none: Boolean get() = name == null && type == null
}
