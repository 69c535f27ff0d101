@file:JvmName("ScaleLabelKt")

package me.jalvavia.data.sales

import java.math.BigDecimal
import java.math.RoundingMode

/** Largest scale code that fits in the five code digits of a label. */
const val SCALE_CODE_MAX = 99999

/** A scale-label barcode is EAN-13 = 13 digits: a 2-digit prefix (`28` or
 * `29`), the scale code, the quantity (the weight label encodes GRAMS — `01625` =
 * `1.625` kg — the count label encodes the count as is) and the EAN check digit. */
const val SCALE_CODE_DIGITS = 5

private val THIRTEEN_DIGITS = Regex("^\\d{13}$")
private val ALL_DIGITS = Regex("^\\d+$")
private val GRAMS_PER_KILOGRAM = BigDecimal(1000)

/** EAN-13 check digit: digits in odd positions ×1, in even ×3, from the left. */
private fun ean13CheckDigit(firstTwelve: String): Int {
    // Weights run 1, 3, 1, 3 from index 0, so the sum for twelve digits is at most 9 × (6 + 18) =
    // 216.
    val sum = firstTwelve.withIndex().sumOf { (index, char) ->
        (char - '0') * if (index % 2 == 0) 1 else 3
    }
    // The outer `% 10` turns 10 into 0: a sum of 90 gives check digit 0, and a sum of 87 gives 3.
    return (10 - sum % 10) % 10
}

/**
 * Parses a weight/count label barcode. Exactly 13 digits, an EAN-13 check digit
 * that holds, kind prefix `28`/`29`. Anything else → null. A PART of the number
 * is never read, so extra input cannot shift the code and quantity fields.
 */
fun parseScaleLabel(raw: String?): ScaleLabel? {
    // Whitespace around the scanned text is ignored, and a null input returns null.
    val value = raw?.trim() ?: return null
    // Without the UNICODE flag, `\d` matches only ASCII 0–9, so `char - '0'` below is always 0–9.
    if (!value.matches(THIRTEEN_DIGITS)) return null
    val kind = when (value.substring(0, 2)) {
        "28" -> ScaleLabelKind.WEIGHT
        "29" -> ScaleLabelKind.COUNT
        else -> return null
    }
    // The EAN-13 check digit: without it ANY 13 digits could pass as a label.
    if (ean13CheckDigit(value.substring(0, 12)) != value[12] - '0') return null
    // Layout: prefix at 0–1, code at 2–6, quantity at 7–11, check digit at 12.
    val scaleCode = value.substring(2, 7)
    val quantityDigits = value.substring(7, 12)
    // At most five digits (99999), so this never overflows, and leading zeros are allowed.
    val rawQuantity = quantityDigits.toInt()
    val quantity = when (kind) {
        // Whole grams divided by 1000 are exact at three decimals, so UNNECESSARY never throws.
        // For example, 1625 becomes 1.625.
        ScaleLabelKind.WEIGHT -> BigDecimal(rawQuantity)
            .divide(GRAMS_PER_KILOGRAM, 3, RoundingMode.UNNECESSARY)
        ScaleLabelKind.COUNT -> BigDecimal(rawQuantity)
    }
    // An all-zero code or quantity field makes the label malformed. Reasons are
    // about FIELD CONTENT only and checked in a fixed order (no code before no
    // quantity).
    val problem = when {
        // A malformed label is still returned with [problem] set, not as null. If both fields are
        // zero, the result is NO_CODE.
        scaleCode.toInt() == 0 -> ScaleLabelProblem.NO_CODE
        rawQuantity == 0 -> ScaleLabelProblem.NO_QUANTITY
        else -> null
    }
    return ScaleLabel(
        kind = kind,
        scaleCode = scaleCode,
        quantity = quantity,
        problem = problem,
    )
}

/** Kilograms for display/printing: never scientific notation, always a comma as
 * the decimal separator, exactly three decimals (rounded half up). */
fun formatScaleWeightKg(kilograms: BigDecimal): String {
    // Rounding only changes values with more than three decimals: 1.2345 becomes "1,235" and 2
    // becomes "2,000".
    val scaled = kilograms.setScale(3, RoundingMode.HALF_UP).toPlainString()
    return scaled.replace('.', ',')
}

/** Same formatting as the [BigDecimal] overload, for a weight given as a double. */
fun formatScaleWeightKg(kilograms: Double): String = formatScaleWeightKg(BigDecimal.valueOf(kilograms))

private const val NOT_ADDED = "Artikal nije dodat na račun."

/** The confirmation text for a product added from a scale label. */
fun scaleLabelAddedMessage(label: ScaleLabel, productName: String): String = if (label.kind == ScaleLabelKind.WEIGHT) {
    "Dodano: ${formatScaleWeightKg(label.quantity)} kg × $productName"
} else {
    "Dodano: ${label.quantity.stripTrailingZeros().toPlainString()} × $productName"
}

/** The scale number in a product's SKU: an all-digit SKU without leading zeros
 * and at most five digits long, otherwise null. */
fun scaleNumberOfSku(sku: String?): Int? = sku
    ?.takeIf { it.matches(ALL_DIGITS) }
    ?.trimStart('0')
    ?.takeIf { it.isNotEmpty() && it.length <= 5 }
    ?.toInt()

/** Whether a unit code, once normalized, is `KG`. */
fun isSoldByWeight(unitCode: String?): Boolean = normalizeUnitCode(unitCode) == "KG"

/** The catalog unit a label kind requires: `KG` for weight, `KOM` for count. */
fun scaleLabelNeededUnit(kind: ScaleLabelKind): String = if (kind == ScaleLabelKind.WEIGHT) "KG" else "KOM"

/** Trimmed, upper-cased unit code, or null when nothing is left. */
fun normalizeUnitCode(code: String?): String? = code?.trim()?.uppercase()?.ifEmpty { null }

/**
 * The owner of a scale code among the candidates: one whose SKU is exactly the
 * bare number comes first, then the one with the smallest id.
 */
fun <T> scaleCodeOwner(
    candidates: List<T>,
    scaleNumber: Int,
    id: (T) -> Int,
    sku: (T) -> String,
): T? {
    // `sku(it) == bare` is true only for a SKU with no leading zeros, so "42" outranks "00042". An
    // empty list gives null.
    val bare = scaleNumber.toString()
    return candidates
        .sortedWith(compareByDescending<T> { sku(it) == bare }.thenBy(id))
        .firstOrNull()
}

/** The user-facing text for a stop. */
fun scaleLabelStopMessage(stop: ScaleLabelStop): ScanStopMessage = when (stop) {
    ScaleLabelStop.NoCode -> ScanStopMessage(
        title = "Naljepnica nema šifru artikla",
        description = "Učitajte artikle u vagu: Artikli › Izvoz za vagu. $NOT_ADDED",
    )
    ScaleLabelStop.NoQuantity -> ScanStopMessage(
        title = "Na naljepnici nema težine ni količine",
        description = NOT_ADDED,
    )
    is ScaleLabelStop.NoArticle -> ScanStopMessage(
        title = "Nema artikla sa šifrom ${stop.scaleCode.trimStart('0')}",
        description = "Šifra sa naljepnice vage ne postoji u Atlasu. $NOT_ADDED",
    )
    is ScaleLabelStop.UnitMismatch -> ScanStopMessage(
        title = "Naljepnica ne odgovara artiklu",
        description = buildString {
            append(stop.productName)
            append(" se ne prodaje ")
            append(if (stop.kind == ScaleLabelKind.WEIGHT) "po kilogramu" else "na komad")
            append(". ")
            append(NOT_ADDED)
        },
    )
}
