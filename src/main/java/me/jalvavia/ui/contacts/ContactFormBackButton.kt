/*
 * Shows a back-arrow icon button that runs the caller's leave callback when tapped.
 */
package me.jalvavia.ui.contacts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun ContactFormBackButton(leave: () -> Unit) {
    IconButton(onClick = leave) {
        // AutoMirrored flips the arrow in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Nazad")
    }
}
