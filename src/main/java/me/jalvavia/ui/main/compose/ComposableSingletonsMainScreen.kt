package me.jalvavia.ui.main.compose

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.common.AtlasGlobe

/**
 * A 32dp globe, padded 12dp at the start and 4dp at the end.
 */
val `lambda-1`: @Composable () -> Unit =
    @Composable {
        // Takes 48dp of width in all: 12dp start padding, the 32dp globe, then 4dp end padding.
        AtlasGlobe(
            size = 32.dp,
            modifier = Modifier.padding(start = 12.dp, end = 4.dp),
        )
    }
