package me.jalvavia.ui.sales.compose

import androidx.compose.ui.text.TextStyle
import kotlin.math.roundToInt

/**
 * Reports the fitted amount size together with the preferred style's rounded font size,
 * then whether the label should be placed above the amount.
 */
internal class AmountStyleCallback(
    private val onAmountSp: (fittedSp: Int, preferredSp: Int) -> Unit,
    private val fit: PayAmountFit,
    private val preferred: TextStyle,
    private val onLabelAbove: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The preferred style must set a font size, since an unspecified size is NaN and
        // roundToInt throws; 15.5sp rounds to 16.
        onAmountSp(
            fit.sp,
            preferred.fontSize.value.roundToInt(),
        )
        onLabelAbove(fit.labelAbove)
    }
}
