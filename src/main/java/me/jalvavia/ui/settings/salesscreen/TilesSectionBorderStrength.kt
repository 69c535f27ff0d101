package me.jalvavia.ui.settings.salesscreen

import kotlin.math.roundToInt
import me.jalvavia.ui.sales.compose.SalesLook

// Vrijednost se zaokružuje na jednu decimalu.
internal fun TileBorderWidthSelected(
    onChange: ((SalesLook) -> SalesLook) -> Unit,
): (Float) -> Unit = { value -> onChange { l -> l.copy(tileBorderWidth = (value * 10).roundToInt() / 10f) } }
