package me.jalvavia.ui.main.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.common.AppIcons

/**
 * The body of one dashboard card: a lock badge in the top-end corner when the card is disabled, and the centered
 * icon + title. The icon/gap/label come from [look] when given (otherwise computed from the box), and are then fit
 * to the box's max width and height.
 *
 * Reads the max width/height of the enclosing [BoxWithConstraintsScope], passed in as the scope.
 */
internal class DashboardCardBody(
    private val enabled: Boolean,
    private val look: HomeTileLook?,
    private val text: HomeTileText,
    private val icon: ImageVector,
    private val title: String,
) {
    /**
     * A parameter, not a receiver: BoxScope members such as align need an explicit
     * with(scope), as at the lock badge.
     */
    @Composable
    fun Content(scope: BoxWithConstraintsScope) {
        // Emitted before the Column, so in the box the centered icon and title draw over the badge
        // wherever they overlap.
        if (!enabled) {
            Icon(
                AppIcons.lock,
                null,
                with(scope) { Modifier.align(Alignment.TopEnd) }
                    .padding(8.dp)
                    .size(18.dp),
                MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // A supplied look is still run through homeTileFit against this box; from here on look
        // means the fitted value, not the property.
        val look = homeTileFit(look ?: homeTileLook(scope.maxWidth, scope.maxHeight, text), scope.maxWidth, scope.maxHeight, text)
        Column(
            // Centered, with a side margin that depends on the tile width and a fixed 6dp top/bottom margin.
            Modifier
                .fillMaxSize()
                .padding(horizontal = homeTileSidePadding(scope.maxWidth), vertical = 6.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(icon, title, Modifier.size(look.icon), MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(look.gap))
            // Titles longer than two lines are cut off with an ellipsis.
            Text(
                title,
                style = homeTileLabelStyle(look.label),
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}
