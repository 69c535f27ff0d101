package me.jalvavia.ui.common

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import me.jalvavia.ui.auth.compose.theme.themedPrimaryButtonColors
import me.jalvavia.util.log.FileLogger

/**
 * The thin hairline under a Material top bar, drawn in the theme's `outline` colour on LIGHT
 * themes only (surface luminance of at least 0.5). Dark themes render nothing.
 */
@Composable
fun TopBarHairline() {
    // Surfaces with a luminance of 0.5 or more count as light.
    if (MaterialTheme.colorScheme.surface.luminance() >= 0.5f) {
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outline,
        )
    }
}

/**
 * Whether the Create FAB should be expanded: true at the very top of the list and after a scroll
 * back up (or no movement); a scroll down collapses it. Keyed on the list state.
 */
@Composable
fun LazyListState.rememberFabExpanded(): Boolean {
    val prevIndex = remember(this) { mutableIntStateOf(firstVisibleItemIndex) }
    val prevOffset = remember(this) { mutableIntStateOf(firstVisibleItemScrollOffset) }
    return remember(this) {
        derivedStateOf {
            val scrolledUp = when {
                prevIndex.intValue != firstVisibleItemIndex ->
                    prevIndex.intValue > firstVisibleItemIndex
                else -> prevOffset.intValue >= firstVisibleItemScrollOffset
            }
            // These writes happen inside the derived calculation, so each read compares against
            // the previous read. An index change decides the direction alone; with the same index,
            // an equal offset (no movement) counts as scrolled up.
            prevIndex.intValue = firstVisibleItemIndex
            prevOffset.intValue = firstVisibleItemScrollOffset
            // At the exact top, the FAB stays expanded even after a downward step.
            scrolledUp || (firstVisibleItemIndex == 0 && firstVisibleItemScrollOffset == 0)
        }
    }.value
}

/**
 * The icon slot is empty, so the FAB shows only its label when expanded.
 */
@Composable
fun AtlasCreateFab(
    label: String,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    // Filled with the theme's primary button colours.
    val fabColors = themedPrimaryButtonColors()
    ExtendedFloatingActionButton(
        text = { Text(label, fontWeight = FontWeight.Medium) },
        icon = {},
        onClick = onClick,
        expanded = expanded,
        // Screen readers speak the label even while the FAB is collapsed.
        modifier = Modifier
            .semantics { contentDescription = label },
        shape = RoundedCornerShape(16.dp),
        containerColor = fabColors.containerColor,
        contentColor = fabColors.contentColor,
    )
}

/**
 * Pull-to-refresh whose indicator sits at the top edge of the content. Once a pull triggers
 * [onRefresh], the indicator stays visible for at least 400 ms and until the parent reports
 * [refreshing] as false.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AtlasPullToRefresh(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val pullToRefreshState = rememberPullToRefreshState()
    // Always call the latest callback without re-creating the refresh lambda.
    val currentOnRefresh = rememberUpdatedState(onRefresh)
    // Held as State so the running effect sees later values without being restarted.
    val isCurrentlyRefreshing = rememberUpdatedState(refreshing)
    // Set by a pull; keeps the indicator up until the load the pull started has finished.
    var refreshStarted by remember { mutableStateOf(false) }
    if (refreshStarted) {
        // Enters composition when refreshStarted turns true and leaves when it is reset, so one
        // effect runs per pull.
        LaunchedEffect(Unit) {
            // Minimum visible time, then wait for the parent load to end.
            delay(400)
            // Returns at once if the parent has already finished, so a fast load still shows the
            // indicator for the full 400 ms.
            snapshotFlow { isCurrentlyRefreshing.value }.first { !it }
            refreshStarted = false
        }
    }
    // The indicator stays shown while either the parent or a pending pull says so.
    val isRefreshing = refreshing || refreshStarted
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = remember(currentOnRefresh) {
            {
                // Set before the callback, so the indicator stays up even if the parent flips
                // refreshing only on a later frame.
                refreshStarted = true
                // Reads the latest onRefresh through the State at the moment the pull fires.
                currentOnRefresh.value()
            }
        },
        // Keeps the indicator from drawing outside this box (e.g. over the top bar).
        modifier = modifier.clipToBounds(),
        state = pullToRefreshState,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = pullToRefreshState,
                isRefreshing = isRefreshing,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = MaterialTheme.colorScheme.surface,
                color = MaterialTheme.colorScheme.primary,
            )
        },
        content = content,
    )
}

/**
 * True while the soft keyboard is open: either the root window insets report a visible IME, or
 * the visible window frame ends more than 15 % of the root height above the root view's bottom.
 */
@Composable
fun rememberKeyboardOpen(): Boolean {
    val view = LocalView.current
    var open by remember { mutableStateOf(false) }
    DisposableEffect(view) {
        val rect = android.graphics.Rect()
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            // A visible IME inset decides on its own; the frame check below only adds cases the
            // insets miss.
            val imeVisible = androidx.core.view.ViewCompat
                .getRootWindowInsets(view)
                ?.isVisible(androidx.core.view.WindowInsetsCompat.Type.ime()) == true
            view.getWindowVisibleDisplayFrame(rect)
            val rootHeight = view.rootView.height
            val visibleHeightProxy = rootHeight > 0 &&
                (rootHeight - rect.bottom) > rootHeight * 0.15f
            open = imeVisible || visibleHeightProxy
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        listener.onGlobalLayout() // sync the truth for a screen opening with the keyboard up
        onDispose { view.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
    }
    return open
}

/**
 * Live on-screen keyboard overlap in pixels (0 when closed): how far the visible window frame
 * ends above the root view's bottom, counted only when it exceeds 15 % of the root height.
 */
@Composable
fun rememberKeyboardOverlapPx(view: View = LocalView.current): Int {
    var overlapPx by remember { mutableIntStateOf(0) }
    DisposableEffect(view) {
        val rect = android.graphics.Rect()
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            view.getWindowVisibleDisplayFrame(rect)
            val rootHeight = view.rootView.height
            val overlap = rootHeight - rect.bottom
            // The overlap uses the same 15 % threshold as rememberKeyboardOpen; a zero root height
            // always yields 0.
            overlapPx = if (rootHeight > 0 && overlap > rootHeight * 0.15f) overlap else 0
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        onDispose { view.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
    }
    return overlapPx
}

/**
 * On-screen Y of the keyboard's top edge — null while the keyboard is closed.
 * Provider-backed menu/tooltip anchors must translate this screen-space value by their own
 * `getLocationOnScreen()` result before converting back into a parent-relative Y.
 */
@Composable
fun rememberKeyboardTopOnScreenPx(view: View): Int? {
    var top by remember { mutableStateOf<Int?>(null) }
    DisposableEffect(view) {
        val rect = android.graphics.Rect()
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            view.getWindowVisibleDisplayFrame(rect)
            val rootHeight = view.rootView.height
            val overlap = rootHeight - rect.bottom
            // This reports the bottom of the visible frame itself, not the overlap.
            top = if (rootHeight > 0 && overlap > rootHeight * 0.15f) rect.bottom else null
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        onDispose { view.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
    }
    return top
}

/** The shared leave-guard for edit dialogs with unsaved changes. */
@Composable
fun DiscardChangesDialog(
    /** Genitiv subject after "Izmjene na" — e.g. "avatara" for groups. */
    subject: String? = null,
    onKeepEditing: () -> Unit,
    onDiscard: () -> Unit,
    /** Full sentence override for surfaces whose subject should not be Groups-specific. */
    sentence: String? = null,
) = AtlasConfirmDialog(
    title = "Odbaciti izmjene?",
    message = sentence ?: "Izmjene na ${subject.orEmpty()} nisu sačuvane.",
    confirmText = "Odbaci",
    onConfirm = onDiscard,
    onDismiss = onKeepEditing,
    // Destructive confirm with an amber warning icon.
    icon = AppIcons.warning,
    dismissText = "Ostani",
    destructive = true,
    iconTone = WebTone.AMBER,
)

/**
 * The canonical Atlas activity chrome: fullscreen (drawn under the status/navigation bars).
 * Below API 26 the navigation bar gets a dark (black) style.
 */
fun ComponentActivity.atlasEdgeToEdge() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        // On API levels before 26, the navigation bar is forced to the dark black style.
        enableEdgeToEdge(navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.BLACK))
    } else {
        enableEdgeToEdge()
    }
}

/**
 * How far an in-place popup has to be lifted to clear the keyboard: the keyboard overlap of the
 * activity window minus the navigation bar. Zero while Compose reports a real IME inset, when
 * there is no overlap, or outside an Activity.
 */
@Composable
fun keyboardLiftForPopup(): Dp {
    val decorView = LocalContext.current.findActivity()?.window?.decorView ?: return 0.dp
    val density = LocalDensity.current
    val overlapPx = rememberKeyboardOverlapPx(decorView)
    // The navigation bar inset is read only once per decorView.
    val navigationBottom = remember(decorView) {
        ViewCompat.getRootWindowInsets(decorView)
            ?.getInsets(WindowInsetsCompat.Type.navigationBars())
            ?.bottom ?: 0
    }
    val realImeVisible = WindowInsets.ime
        .getBottom(density) > 0
    // The visible-frame overlap includes the navigation bar area, so it is subtracted.
    return if (overlapPx > 0 && !realImeVisible) {
        // Example: an overlap of 900 px with a 126 px navigation bar lifts the popup by 774 px,
        // never below zero.
        with(density) { (overlapPx - navigationBottom).coerceAtLeast(0).toDp() }
    } else {
        0.dp
    }
}

/**
 * Top clearance for provider-backed menu windows whose coordinate origin is edge-to-edge:
 * how far the status bar reaches below this window's top on screen (zero otherwise).
 */
@Composable
fun statusBarClearanceForPopup(): Dp {
    val decorView = LocalContext.current.findActivity()?.window?.decorView ?: return 0.dp
    val view = LocalView.current
    val density = LocalDensity.current
    // The status bar inset is read only once per decorView.
    val statusBarTop = remember(decorView) {
        ViewCompat.getRootWindowInsets(decorView)
            ?.getInsets(WindowInsetsCompat.Type.statusBars())
            ?.top ?: 0
    }
    // Starts at Int.MAX_VALUE so the clearance stays zero until the first layout reports a real
    // position.
    var windowTopPx by remember { mutableIntStateOf(Int.MAX_VALUE) }
    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            windowTopPx = location[1]
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        onDispose { view.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
    }
    // Example: a status bar inset of 80 with the window top at 0 gives 80 px; a window top at 80
    // or lower gives zero.
    val clearancePx = statusBarTop - windowTopPx
    return if (clearancePx > 0) with(density) { clearancePx.toDp() } else 0.dp
}

/**
 * Window origin (x, y) for a pinned full-screen dialog: to the right of a left navigation bar
 * and below the status bar.
 */
fun pinnedDialogWindowOrigin(statusBarBottomPx: Int, leftNavigationBarPx: Int): Pair<Int, Int> =
    leftNavigationBarPx to statusBarBottomPx

/**
 * Pins a full-screen Dialog's window between the system bars. Only windows laid out over the
 * whole screen (FLAG_LAYOUT_IN_SCREEN) are moved; the pin is re-applied whenever a later layout
 * moves the window off it. Does nothing outside a Dialog window or an Activity.
 */
@Composable
fun AlignDialogWindowUnderStatusBar() {
    val view = LocalView.current
    // Only a view hosted by a Compose Dialog has a DialogWindowProvider parent; anything else
    // returns before registering a listener.
    val window = (view.parent as? DialogWindowProvider)?.window ?: return
    val decor = LocalContext.current.findActivity()?.window?.decorView ?: return
    DisposableEffect(view) {
        var pins = 0
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val attributes = window.attributes
            // Windows not laid out over the whole screen are left where the system placed them.
            if ((attributes.flags and WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) == 0) {
                return@OnGlobalLayoutListener
            }
            val insets = ViewCompat.getRootWindowInsets(decor) ?: return@OnGlobalLayoutListener
            // Example: a 63 px status bar and no left navigation bar give the origin (0, 63).
            val (x, y) = pinnedDialogWindowOrigin(
                insets.getInsets(WindowInsetsCompat.Type.statusBars()).top,
                insets.getInsets(WindowInsetsCompat.Type.navigationBars()).left,
            )
            // Writing window.attributes triggers another layout pass, so returning when the window
            // is already at the pin keeps this listener from looping.
            if (attributes.gravity == (Gravity.TOP or Gravity.LEFT) && attributes.x == x && attributes.y == y) {
                return@OnGlobalLayoutListener
            }
            attributes.gravity = Gravity.TOP or Gravity.LEFT
            attributes.x = x
            attributes.y = y
            window.attributes = attributes
            // Counts actual re-pins. Only the first two are logged, and later re-pins stay silent.
            pins++
            when (pins) {
                1 -> FileLogger.i(
                    "FullScreenDialog",
                    "Full-screen dialog window laid out over the whole screen — pinned between the system bars",
                )
                2 -> FileLogger.w(
                    "FullScreenDialog",
                    "Full-screen dialog window moved off its pin by a later layout — pinned again (logged once; a rotation does this)",
                )
            }
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        onDispose { view.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
    }
}

/**
 * How many px of a window starting at [windowTopPx] and [windowHeightPx] tall lie below
 * [coveredFromPx]; never negative.
 */
fun dialogBottomCoverPx(windowTopPx: Int, windowHeightPx: Int, coveredFromPx: Int): Int =
    (windowTopPx + windowHeightPx - coveredFromPx).coerceAtLeast(0)

/**
 * The pixels of the current view's BOTTOM that lie below the activity's visible window frame
 * (i.e. behind the keyboard). 0 when nothing is covered or outside an Activity.
 */
@Composable
fun rememberDialogBottomCoverPx(): Int {
    val view = LocalView.current
    val context = LocalContext.current
    val decorView = context.findActivity()?.window?.decorView
        ?: return 0
    var cover by remember { mutableIntStateOf(0) }
    DisposableEffect(view, decorView) {
        val keyboardRect = android.graphics.Rect()
        val topOnScreen = IntArray(2)
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            decorView.getWindowVisibleDisplayFrame(keyboardRect)
            view.getLocationOnScreen(topOnScreen)
            // Example: a view at screen Y 200 that is 1000 px tall, with the frame ending at 900,
            // gives a cover of 300 px.
            cover = dialogBottomCoverPx(topOnScreen[1], view.height, keyboardRect.bottom)
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // Registered on both trees so a layout pass in either the view's window or the activity
        // window recomputes the cover.
        decorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // Computes the cover immediately rather than waiting for the first layout pass.
        listener.onGlobalLayout()
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            decorView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }
    return cover
}

/**
 * Unwraps ContextWrapper layers until it reaches an Activity; a context that is neither yields
 * null.
 */
tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
