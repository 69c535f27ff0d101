package me.jalvavia.ui.common

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.comparisons.maxOf
import kotlin.comparisons.minOf
import me.jalvavia.util.log.FileLogger

// Share of the window width a dialog card takes when it is not sized by a list column.
private const val DIALOG_WIDTH_SHARE = 0.92f

/**
 * Full-screen overlay page dialog: keeps the popup clear of the status bar and lifts it above the
 * keyboard, and animates the card in with a scale and fade.
 */
@Composable
fun FullScreenDialog(
    onDismissRequest: () -> Unit = {},
    dismissible: Boolean = true,
    maxWidth: Dp? = null,
    wrapHeight: Boolean = false,
    listColumnWidth: Boolean = false,
    pageTitleWidth: Dp? = null,
    shortWindowMargins: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Starts false so the first frame draws the card at 0.92 scale and zero alpha; the effect then
    // flips it, and the springs animate in. Starting true would show the card at full size with no
    // entrance.
    var isShown by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        isShown = true
    }

    // Enter animation: scale up 0.92f to 1.0f, fade in 0.0f to 1.0f
    val scale by animateFloatAsState(
        targetValue = if (isShown) 1.0f else 0.92f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow),
        label = "scale"
    )

    val alpha by animateFloatAsState(
        targetValue = if (isShown) 1.0f else 0.0f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium),
        label = "alpha"
    )

    // A non-dismissible dialog hands Dialog a no-op, so any dismiss request that still arrives is
    // dropped.
    val safeOnDismissRequest = if (dismissible) onDismissRequest else { {} }

    Dialog(
        onDismissRequest = safeOnDismissRequest,
        // Back press and taps outside the card dismiss only when the dialog is dismissible; the frame
        // sizes the card itself, so the platform default width is off.
        properties = DialogProperties(
            dismissOnBackPress = dismissible,
            dismissOnClickOutside = dismissible,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Drop text-field focus once the keyboard closes.
        ClearFocusWhenKeyboardCloses(rememberKeyboardOpen())

        // Keep the popup below the status bar and lifted above the keyboard.
        Box(
            modifier = Modifier.padding(
                top = statusBarClearanceForPopup(),
                bottom = keyboardLiftForPopup(),
            ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Scale and alpha go only on the card, and the scrim stays transparent here, so only
            // the card animates.
            FullScreenDialogFrame(
                maxWidth = maxWidth,
                cardModifier = Modifier
                    .scale(scale)
                    .alpha(alpha),
                scrim = Color.Transparent,
                wrapHeight = wrapHeight,
                listColumnWidth = listColumnWidth,
                pageTitleWidth = pageTitleWidth,
                shortWindowMargins = shortWindowMargins,
                content = content,
            )
        }
    }
}

// Width of a dialog card in a window of the given width. Without a cap the card takes a fixed share of
// the window; on tablets a list-column dialog keeps the page's list gutter (or the narrowed title margin)
// on both sides.
fun fullScreenDialogWidth(
    window: Dp,
    cap: Dp?,
    tablet: Boolean,
    listColumn: Boolean = false,
    pageTitleWidth: Dp? = null,
): Dp = if (cap == null) {
    // For example, a 400dp window gives 368dp.
    window * DIALOG_WIDTH_SHARE
} else if (!tablet) {
    // The cap or the window, whichever is smaller, at the width share.
    minOf(window, cap) * DIALOG_WIDTH_SHARE
} else if (listColumn) {
    // A margin narrowed for the page title wins over the cap; otherwise the card keeps the gutter on
    // both sides, limited by the cap.
    val margin = listColumnDialogMargin(window, pageTitleWidth)
    val gutter = atlasListGutter(window, true)
    // A narrowed margin ignores the cap: a 1000dp window with a 48dp margin gives 904dp. Otherwise
    // it is the window less two gutters, capped.
    if (margin < gutter) window - margin * 2 else minOf(window - gutter * 2, cap)
} else {
    // For example, a 1000dp window with a 600dp cap gives 600dp, and a 600dp window with the same
    // cap gives 552dp.
    minOf(window * DIALOG_WIDTH_SHARE, cap)
}

// Room between a page title and a dialog flanking both sides like a list column's.
val TITLE_COVER_MARGIN: Dp = 48.dp

fun listColumnDialogMargin(window: Dp, pageTitleWidth: Dp?): Dp {
    val gutter = atlasListGutter(window, true)
    // With no title width the margin is always the gutter. The title's right edge is its start
    // plus its width, so a 200dp title ends at 256dp.
    val titleRight = APP_BAR_TITLE_START + (pageTitleWidth ?: return gutter)
    // Narrowing happens only when the gutter ends inside the title. Because the title start (56dp)
    // exceeds the cover margin (48dp), this branch always yields 48dp.
    return if (gutter > APP_BAR_TITLE_START && gutter < titleRight) {
        // The gutter ends inside the page title, so the margin shrinks to at most the title cover margin.
        minOf(gutter, TITLE_COVER_MARGIN)
    } else {
        gutter
    }
}

// 60% black scrim for dialogs shown inline over a page.
val InlineDialogScrim = Color.Black.copy(alpha = 0.60f)

// Where the app top bar's title starts.
val APP_BAR_TITLE_START: Dp = 56.dp

// Below this window height short-window pages get a height from [shortWindowDialogHeight].
val SHORT_DIALOG_WINDOW = 640.dp

/**
 * Applied on both top and bottom, 32dp in total.
 */
private val SHORT_WINDOW_DIALOG_MARGIN = 16.dp

// The dialog height a short-window page uses, or null when the window is not short. It is the larger
// of the window less a margin on both sides and the page's height share (85% capped, 95% otherwise).
fun shortWindowDialogHeight(window: Dp, capped: Boolean): Dp? =
    if (window >= SHORT_DIALOG_WINDOW) null else
        maxOf(
            window - SHORT_WINDOW_DIALOG_MARGIN * 2,
            window * if (capped) {
                // A 600dp window gives max(568, 510) = 568dp.
                0.85f
            } else {
                // A 600dp window gives max(568, 570) = 570dp.
                0.95f
            },
        )

/**
 * The presentation shared by every full-page overlay dialog: it keeps those popups identical
 * and lets a page opt into the adjustments only as needed.
 *
 * - [scrim] is painted behind the card across the whole window.
 *
 * [listColumnWidth] is set by pages with a centred list column: on tablets the dialog keeps the page's
 * list gutter, narrowed clear of the page title — see [listColumnDialogMargin]. [pageTitleWidth] is that
 * title's measured width; null means it is not taken into account.
 */
@Composable
fun FullScreenDialogFrame(
    maxWidth: Dp? = null,
    cardModifier: Modifier = Modifier,
    scrim: Color = Color.Transparent,
    wrapHeight: Boolean = false,
    listColumnWidth: Boolean = false,
    pageTitleWidth: Dp? = null,
    shortWindowMargins: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val wide = isTabletScreen()
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(scrim),
        contentAlignment = Alignment.Center
    ) {
        val hasMaxWidth = maxWidth != null
        val heightFraction = if (hasMaxWidth) 0.85f else 0.95f
        // Short windows: a height clamp with a fixed margin instead of the plain height share.
        val shortHeight = if (shortWindowMargins) {
            // maxHeight is the space left after the status-bar and keyboard padding, not the raw
            // window height. The 85% share applies to pages with a width cap.
            shortWindowDialogHeight(maxHeight, hasMaxWidth)
        } else null
        val heightModifier = when {
            // The short-window clamp wins the height.
            shortHeight != null && wrapHeight -> Modifier.heightIn(max = shortHeight)
            // Without wrapping, the card takes exactly the short-window height.
            shortHeight != null -> Modifier.height(shortHeight)
            // Content-height dialog, capped at the height share of the window.
            wrapHeight -> Modifier.heightIn(max = maxHeight * heightFraction)
            else -> Modifier.fillMaxHeight(heightFraction)
        }
        // Uncapped pages take the width share; capped pages on phones take the share up to the cap, and
        // on tablets the width from fullScreenDialogWidth.
        val widthModifier = when {
            maxWidth == null -> Modifier.fillMaxWidth(DIALOG_WIDTH_SHARE)
            // widthIn must come first, so the 92% share applies to min(window, cap). This matches
            // fullScreenDialogWidth on phones: a 800dp window with a 500dp cap gives 460dp.
            !wide -> Modifier.widthIn(max = maxWidth).fillMaxWidth(DIALOG_WIDTH_SHARE)
            else -> Modifier.width(
                fullScreenDialogWidth(
                    this.maxWidth,
                    maxWidth,
                    true,
                    listColumnWidth,
                    pageTitleWidth,
                )
            )
        }
        // Tell the effect whether the list-column margin was narrowed for the page title.
        if (wide && listColumnWidth && maxWidth != null) {
            // this.maxWidth is the available width. The maxWidth parameter is the cap.
            val narrowed = listColumnDialogMargin(this.maxWidth, pageTitleWidth) < atlasListGutter(this.maxWidth, true)
            // Keyed on the flag, so the effect reruns only when the narrowing changes.
            LaunchedEffect(narrowed) { narrowListColumnEffect(narrowed) }
        }
        // Width, then height, then the card's scale and alpha, so the animation transforms the
        // card after it is sized.
        Surface(
            modifier = widthModifier.then(heightModifier).then(cardModifier),
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            shadowElevation = 8.dp
        ) {
            dialogFrameContent(wrapHeight, content)
        }
    }
}

/**
 * The card's content column: it wraps its content when [wrapHeight] is set, otherwise it fills the
 * card so the page can place a footer at the bottom.
 */
@Composable
private fun dialogFrameContent(wrapHeight: Boolean, content: @Composable ColumnScope.() -> Unit) {
    Column(if (wrapHeight) Modifier else Modifier.fillMaxSize(), content = content)
}

/** Notes in the log when a list-column dialog's margin is narrowed to clear the page title. */
private fun narrowListColumnEffect(narrowed: Boolean) {
    if (narrowed) FileLogger.d("FullScreenDialog", "list-column dialog margin narrowed to $TITLE_COVER_MARGIN to clear the page title")
}
