package me.jalvavia.ui.common

import android.graphics.Rect
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

/**
 * Dialog with a fading full-screen scrim; tapping the scrim or pressing Back dismisses it
 * when [dismissible] is true.
 *
 * Uses `Dialog` with `usePlatformDefaultWidth = false` and a full-screen Box, so the
 * content is laid out against the entire window width.
 *
 * Pass [fitsIme] = true for dialogs that contain a soft-keyboard input. The dialog's window
 * is switched to `SOFT_INPUT_ADJUST_RESIZE` so the IME shrinks the dialog's available space,
 * and the scrim insets the dialog bottom by the keyboard height so its content sits
 * above the keyboard.
 */
@Composable
fun ScrimDialog(
    onDismiss: () -> Unit,
    dismissible: Boolean = true,
    fitsIme: Boolean = false,
    content: @Composable () -> Unit
) {
    // Capture the dialog's window so we can flip SOFT_INPUT_ADJUST_RESIZE on it.
    val dialogWindowHolder = remember { mutableStateOf<Window?>(null) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = dismissible,
            dismissOnClickOutside = dismissible,
            usePlatformDefaultWidth = false
        )
    ) {
        // Track how much of the bottom of the screen is hidden by the keyboard.
        val keyboardHeightPx = remember { mutableIntStateOf(0) }
        // Without fitsIme the height stays 0, so the scrim gets no bottom padding.
        if (fitsIme) {
            // Inside Dialog's content LocalView belongs to the dialog's window.
            val view = LocalView.current
            // The safe cast leaves window null when the parent isn't a DialogWindowProvider, and
            // then the soft input mode is never set.
            val window = (view.parent as? DialogWindowProvider)?.window
            SideEffect {
                dialogWindowHolder.value = window
                window?.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                )
            }
            DisposableEffect(view) {
                // These are allocated once per effect and reused on every layout pass.
                val rect = Rect()
                val location = IntArray(2)
                val listener = ViewTreeObserver.OnGlobalLayoutListener {
                    view.getWindowVisibleDisplayFrame(rect)
                    view.getLocationOnScreen(location)
                    // Bottom edge of the view on screen.
                    val screenHeight = location[1] + view.height
                    val visibleBottom = rect.bottom
                    // Keyboard height is the view's bottom edge on screen minus the visible
                    // frame's bottom, e.g. 2400 - 1500 = 900 px. It is clamped to 0 because the
                    // visible frame can end below the view, which would give a negative height.
                    keyboardHeightPx.intValue = (screenHeight - visibleBottom).coerceAtLeast(0)
                }
                view.viewTreeObserver.addOnGlobalLayoutListener(listener)
                // Removing the listener on dispose stops it from writing the keyboard height after
                // the dialog content leaves composition.
                onDispose { view.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
            }
        }

        // Drop input focus the moment the keyboard retracts, so inputs inside this dialog
        // don't stay focused.
        ClearFocusWhenKeyboardCloses(rememberKeyboardOpen() || keyboardHeightPx.intValue > 0)

        var visible by remember { mutableStateOf(false) }
        // visible starts false, so the first frame draws at alpha 0 and then fades in over 220 ms.
        // Keyed on Unit, this runs once each time the content enters composition.
        LaunchedEffect(Unit) { visible = true }
        val alpha by animateFloatAsState(
            targetValue = if (visible) 1f else 0f,
            animationSpec = tween(durationMillis = 220),
            label = "scrimDialogEnter"
        )
        // Padding comes after alpha and clickable, so the whole screen stays faded and tappable
        // while only the centring area shrinks above the keyboard.
        val scrimModifier = Modifier
            .fillMaxSize()
            .alpha(alpha)
            .let { m ->
                if (!dismissible) m
                else m.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss
                )
            }
            // When the IME is up, push the scrim's content up by the keyboard height so the
            // dialog (centred in that shorter area) ends up clear of the keyboard.
            .padding(bottom = with(LocalDensity.current) { keyboardHeightPx.intValue.toDp() })
        Box(
            modifier = scrimModifier,
            contentAlignment = Alignment.Center
        ) {
            // Swallows taps on the content so they don't reach the dismissing scrim.
            Box(
                modifier = Modifier
                    .wrapContentSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}
                    ),
                contentAlignment = Alignment.TopStart
            ) { content() }
        }
    }

    // Re-apply SOFT_INPUT_ADJUST_RESIZE to the captured dialog window.
    if (fitsIme) {
        // The holder stays null until the inner SideEffect has run, so this call is skipped until
        // then.
        SideEffect {
            dialogWindowHolder.value?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
        }
    }
}
