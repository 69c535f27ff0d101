package me.jalvavia.ui.support

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MarkEmailRead
import androidx.compose.ui.graphics.vector.ImageVector

/** Icons of the support sheet that the app-wide set does not carry. */
object SupportIcons {
    val mailCheck: ImageVector get() = Icons.Outlined.MarkEmailRead
}
