/*
 * Holds a composable lambda that draws a cart row's delete icon, sized by the given Dp and tinted
 * with the theme's error colour at 80% alpha.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import me.jalvavia.ui.common.AppIcons

internal class CartItemRowDeleteLambda(
    private val deleteIconSize: Dp,
) {
    /**
     * The icon size is captured at construction, so changing it needs a new instance.
     */
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = AppIcons.delete,
            contentDescription = "Obriši",
            modifier = Modifier.size(deleteIconSize),
            tint = MaterialTheme.colorScheme.error.copy(alpha = 0.8f),
        )
    }
}
