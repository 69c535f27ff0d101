/*
 * Layout sizes, texts and an amount input rule for a split payment dialog. Derived heights are
 * sums of the constants above them, so changing one padding changes those heights too.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.ui.unit.dp

private const val TAG = "SplitPayment"

private val SPLIT_FRAME_PADDING_TOP = 20.dp
private val SPLIT_FRAME_PADDING_BOTTOM = 16.dp

/**
 * The regular spacing reuses the frame paddings: 20dp at the top and 16dp above the buttons.
 */
private val SPLIT_PANE_SPACING =
    SplitPaneSpacing(frameTop = SPLIT_FRAME_PADDING_TOP, cardGap = 12.dp, summaryGap = 12.dp, buttonsTop = SPLIT_FRAME_PADDING_BOTTOM)

/**
 * Compact gaps are fixed values and don't follow the frame paddings.
 */
private val SPLIT_PANE_SPACING_TIGHT =
    SplitPaneSpacing(frameTop = 12.dp, cardGap = 8.dp, summaryGap = 8.dp, buttonsTop = 12.dp)
/**
 * Public, unlike the private dimensions.
 */
const val SPLIT_AMOUNT_LABEL = "Iznos"
const val SPLIT_AMOUNT_PLACEHOLDER = "0,00"

private val SPLIT_HEADER_HEIGHT = 36.dp
private val SPLIT_BUTTONS_HEIGHT = 56.dp

// Digits with an optional dot or comma separator and at most two decimals.
private val SPLIT_AMOUNT_INPUT = Regex("^\\d*[.,]?\\d{0,2}$")

/**
 * These make a leg 6*2 + 48*2 + 4 = 112dp tall.
 */
private val SPLIT_LEG_PADDING_H = 10.dp
private val SPLIT_LEG_PADDING_V = 6.dp
private val SPLIT_LEG_ROW_GAP = 4.dp
private val SPLIT_LEG_GAP = 8.dp
private val SPLIT_TWO_PANE_LEG_GAP = 12.dp
private val SPLIT_TWO_PANE_MAX_WIDTH = 896.dp
private val SPLIT_PANE_LEFT = 320.dp
private val SPLIT_PANE_GAP = 24.dp

/**
 * Parts of the compact summary height: 34 + 1 + 5 + 22*2 + 3 + 7 = 94dp.
 */
private val SPLIT_SUMMARY_TIGHT_HEAD = 34.dp
private val SPLIT_SUMMARY_TIGHT_TOP = 5.dp
private val SPLIT_SUMMARY_TIGHT_ROW = 22.dp
private val SPLIT_SUMMARY_TIGHT_ROW_GAP = 3.dp
private val SPLIT_SUMMARY_TIGHT_BOTTOM = 7.dp

// Head, a 1dp divider, top padding, two rows, the gap between them and bottom padding.
private val SPLIT_SUMMARY_TIGHT_HEIGHT =
    SPLIT_SUMMARY_TIGHT_HEAD + 1.dp + SPLIT_SUMMARY_TIGHT_TOP + SPLIT_SUMMARY_TIGHT_ROW * 2 +
        SPLIT_SUMMARY_TIGHT_ROW_GAP + SPLIT_SUMMARY_TIGHT_BOTTOM

// Vertical padding, two 48dp field rows and the gap between them.
private val SPLIT_LEG_HEIGHT = SPLIT_LEG_PADDING_V * 2 + 48.dp * 2 + SPLIT_LEG_ROW_GAP

/**
 * 6 + 48 = 54dp: top padding plus the first field row.
 */
private val SPLIT_LEG_METHOD_ROW = SPLIT_LEG_PADDING_V + 48.dp

const val SPLIT_NEEDS_KUPAC = "Potreban je kupac"
