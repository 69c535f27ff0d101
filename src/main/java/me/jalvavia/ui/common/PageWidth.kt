package me.jalvavia.ui.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Maximum width of the centered content column for phone-shaped content.
 *
 * Use [atlasPageWidth] as the outermost content modifier so the content is
 * centered when the screen is wider than this; when narrower it fills the width.
 */
val AtlasPageMaxWidth: Dp = 640.dp

/**
 * Maximum width for list/grid-shaped content, wider than [AtlasPageMaxWidth].
 */
val AtlasListMaxWidth: Dp = 840.dp

/**
 * Gutter on one side of an [AtlasPageMaxWidth]-wide column centered in a space
 * [available] wide, never less than 16dp.
 */
fun atlasPageGutter(available: Dp): Dp =
    maxOf(16.dp, (available - AtlasPageMaxWidth) / 2)

/** Base centered column for phone-shaped content. */
fun Modifier.atlasPageWidth(): Modifier = this
    .fillMaxWidth()
    .wrapContentWidth(Alignment.CenterHorizontally)
    .widthIn(max = AtlasPageMaxWidth)
    // Re-assert full width within the clamped, centered column.
    .fillMaxWidth()

/** True when the smallest screen width is at least 600dp. */
@Composable
fun isTabletScreen(): Boolean =
    LocalConfiguration.current.smallestScreenWidthDp >= 600

/**
 * Side gutter for list content: on tablets half the space beyond
 * [AtlasListMaxWidth], but at least [phone]; on phones just [phone].
 */
fun atlasListGutter(
    available: Dp,
    tablet: Boolean,
    phone: Dp = 16.dp,
): Dp =
    if (tablet) maxOf(phone, (available - AtlasListMaxWidth) / 2)
    else phone

/**
 * Width for list/grid-shaped content. On tablets the content is capped at
 * [AtlasListMaxWidth] and centered; on phones the modifier is left unchanged.
 */
fun Modifier.atlasListWidth(tablet: Boolean): Modifier =
    if (tablet) this
        .fillMaxWidth()
        .wrapContentWidth(Alignment.CenterHorizontally)
        .widthIn(max = AtlasListMaxWidth)
        .fillMaxWidth()
    else this

/** Whether list cards draw a hairline: only on tablets in a light theme. */
fun atlasListCardHairline(tablet: Boolean, dark: Boolean): Boolean =
    tablet && !dark
