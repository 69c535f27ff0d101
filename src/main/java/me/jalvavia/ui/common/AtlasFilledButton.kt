/*
 * Renders a rounded Material 3 filled button that takes its colors from themedPrimaryButtonColors
 * and its height from the caller. While isLoading is true, the content slot holds only a small
 * spinner, so the icon and label are hidden. Otherwise an optional icon is shown before a bold
 * single-line label.
 */
package me.jalvavia.ui.common

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.auth.compose.theme.themedPrimaryButtonColors

/**
 * Theme-aware filled button using themedPrimaryButtonColors, so it adapts
 * to light/dark per the active theme. Shows a spinner instead of the label
 * while [isLoading].
 */
@Composable
fun AtlasFilledButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    height: Dp = 40.dp
) {
    val shape = RoundedCornerShape(12.dp)
    // Zero vertical padding leaves the whole button height, 40dp by default, for the content.
    val pad = PaddingValues(horizontal = 12.dp, vertical = 0.dp)

    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.height(height),
        shape = shape,
        colors = themedPrimaryButtonColors(),
        contentPadding = pad
    ) {
        // The spinner replaces all of the content, so the button can narrow while loading unless
        // the caller's modifier fixes its width.
        if (isLoading) {
            // The spinner is white whatever the theme, and its 18dp size matches the icon.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = Color.White
            )
        } else {
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                // The gap is added only when there is an icon, so a label on its own has no
                // leading offset.
                Spacer(Modifier.width(6.dp))
            }
            // A single line keeps a long label from growing past the fixed button height.
            Text(
                text = text,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}
