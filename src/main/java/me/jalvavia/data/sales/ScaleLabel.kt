package me.jalvavia.data.sales

import java.math.BigDecimal

/** A parsed scale label.
 *
 * [quantity] is whatever the barcode says: kilograms for a weight label, the
 * count itself for a count label. */
data class ScaleLabel(
    val kind: ScaleLabelKind,
    /** The five code digits from the label, leading zeros kept. */
    val scaleCode: String,
    /** Exact BigDecimal, so `1.250` kg can never ring up as `1.2499996`. */
    val quantity: BigDecimal,
    /** null when the label is complete; otherwise the field that is missing. */
    val problem: ScaleLabelProblem?,
)
