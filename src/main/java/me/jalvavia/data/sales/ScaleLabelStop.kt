package me.jalvavia.data.sales

/** What stops a sale when a scale label cannot be turned into an article. */
sealed class ScaleLabelStop(val reason: String) {
    /** Partial EAN — the code field or quantity is empty. */
    object NoCode : ScaleLabelStop("NO_CODE")
    /**
     * Each reason string is the same as the matching [ScaleLabelProblem] constant name.
     */
    object NoQuantity : ScaleLabelStop("NO_QUANTITY")

    /** The article number from the label is not in the local database. */
    data class NoArticle(val scaleCode: String) : ScaleLabelStop("NO_ARTICLE")

    /** The product is not sold the way the label demands (`KG` vs a count). */
    data class UnitMismatch(val kind: ScaleLabelKind, val productName: String) : ScaleLabelStop("UNIT_MISMATCH")
}
