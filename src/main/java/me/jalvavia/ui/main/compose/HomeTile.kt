package me.jalvavia.ui.main.compose

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A single grid destination.
 *
 * @property title Plain-text title.
 * @property icon Tile icon.
 * @property onClick Destination work.
 * @property blockedMessage When non-null the tile cannot reach its destination in the current
 *   state; this text describes why.
 */
class HomeTile(val title: String, val icon: ImageVector, val onClick: () -> Unit, val blockedMessage: String? = null)
