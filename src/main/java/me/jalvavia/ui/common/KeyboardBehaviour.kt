package me.jalvavia.ui.common

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager

/**
 * Clears focus when the software keyboard goes from open to closed.
 */
@Composable
fun ClearFocusWhenKeyboardCloses(open: Boolean = rememberKeyboardOpen()) {
    val focusManager = LocalFocusManager.current
    // A plain array rather than state, so writing it never triggers recomposition. It keeps the
    // previous value of open across effect runs.
    val wasOpen = remember { booleanArrayOf(false) }
    LaunchedEffect(open) {
        // Starts false, so the first run never clears focus. Only an open-to-closed change does.
        if (wasOpen[0] && !open) focusManager.clearFocus()
        wasOpen[0] = open
    }
}

/**
 * Clears focus, dismissing the keyboard, when the user taps this element.
 */
fun Modifier.dismissKeyboardOnTapOutside(): Modifier = composed {
    val focusManager = LocalFocusManager.current
    // Keyed on focusManager so that the tap detector restarts if the manager instance changes.
    pointerInput(focusManager) {
        detectTapGestures(onTap = { focusManager.clearFocus() })
    }
}
