/*
 * Draws a full-width orange strip with a developer icon and a bold "DEV BUILD" label, with a thin
 * spacer stacked below it. Nothing is drawn unless the build flag is set. The only inputs are that
 * flag, the theme's typography and colours, and the top-level gap height.
 */
package me.jalvavia.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import me.jalvavia.BuildConfig

/**
 * Height of the spacer under the strip; as a top-level public value it can also be read outside
 * DevBanner.
 */
val DevBannerGap = 2.dp

/**
 * Renders only when BuildConfig.IS_DEV_FLAVOR is set. Stable, never
 * animated. A thin background-coloured gap sits beneath the orange strip
 * so it doesn't visually merge with the content below.
 */
@Composable
fun DevBanner(modifier: Modifier = Modifier) {
    // Returning early emits no layout at all, so in other builds the caller's modifier is ignored
    // and the banner takes no space.
    if (!BuildConfig.IS_DEV_FLAVOR) return
    // The caller's modifier wraps the strip and the gap together, not the strip alone.
    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFFFF6B00))
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription makes the icon decorative, so accessibility services read
            // only the label text.
            Icon(
                AppIcons.developer,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color.White,
            )
            Text(
                "DEV BUILD",
                modifier = Modifier.padding(start = 6.dp),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The gap uses the theme background rather than the orange, so its colour follows the
        // current theme.
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(DevBannerGap)
                .background(MaterialTheme.colorScheme.background),
        )
    }
}
