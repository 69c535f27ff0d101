/*
 * Renders a 40 dp icon button that fades in and out with visible and, when tapped, hides the
 * software keyboard and then clears focus. The keyboard controller and the focus manager both come
 * from composition locals at the call site.
 */
package me.jalvavia.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardHide
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp

/**
 * Button that hides the software keyboard and clears focus.
 * Fades in and out with [visible].
 */
@Composable
fun KeyboardDismissButton(visible: Boolean, modifier: Modifier = Modifier) {
    // The controller can be null, so the hide call is skipped then, but focus is still cleared.
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // When visible becomes false, the button stays on screen until the fade-out ends.
    AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
        IconButton(
            onClick = {
                keyboard?.hide()
                focusManager.clearFocus()
            },
            modifier = modifier.size(40.dp),
        ) {
            Icon(
                Icons.Default.KeyboardHide,
                contentDescription = "Sakrij tastaturu",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
