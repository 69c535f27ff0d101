/*
 * Builds the shared frame for dialogs: a rounded, elevated card whose width is clamped between
 * scaled bounds, a padded column that stacks a header, a gap and the body, a scrolling region for
 * that body, and a header row with an optional back button, a title and a circular close chip.
 * Most sizes are multiplied by uiScale, so one factor enlarges or shrinks the whole dialog.
 * DialogScrollArea is a ColumnScope extension, so it can sit inside DialogPane's content lambda.
 * When the screen is shorter than SHORT_DIALOG_SCREEN_DP, DialogPane tightens its vertical padding
 * and header gap.
 */
package me.jalvavia.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.R

/**
 * Screen height in dp below which dialogs use compact spacing; the check is strict, so exactly
 * 700dp counts as a tall screen.
 */
const val SHORT_DIALOG_SCREEN_DP = 700

@Composable
fun DialogCard(
    maxWidth: Dp? = null,
    uiScale: Float = 1f,
    content: @Composable () -> Unit,
) {
    // The 16dp padding comes before widthIn, so it is an unscaled margin outside the card. A given
    // maxWidth is used as is, without uiScale; otherwise the width is clamped to 320..400dp times
    // uiScale, e.g. 400..500dp at uiScale 1.25.
    Surface(
        modifier =
            Modifier
                .padding(16.dp)
                .widthIn(min = 320.dp * uiScale, max = maxWidth ?: 400.dp * uiScale),
        shape = RoundedCornerShape(16.dp * uiScale),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 8.dp,
        content = content,
    )
}

@Composable
fun DialogPane(
    uiScale: Float = 1f,
    headerGap: Dp = 20.dp * uiScale,
    header: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shortDialogScreen = isShortDialogScreen()
    // Vertical padding is 14 or 20 times uiScale, e.g. 14 * 1.5 = 21dp on a short screen.
    Column(
        modifier = Modifier.padding(
            horizontal = 24.dp * uiScale,
            vertical = ((if (shortDialogScreen) 14 else 20) * uiScale).dp,
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        header()
        // On short screens the gap is capped at 12 * uiScale, so the default of 20 * uiScale drops
        // to 12 * uiScale, while a smaller headerGap passes through unchanged.
        Spacer(
            Modifier.height(
                if (shortDialogScreen) minOf(headerGap, 12.dp * uiScale) else headerGap,
            ),
        )
        content()
    }
}

@Composable
fun ColumnScope.DialogScrollArea(
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A weight with fill = false lets the area be only as tall as its content while never
    // exceeding the height left in the parent column. Beyond that height it scrolls, which keeps
    // the header in view. The scroll state is remembered, so its position survives recomposition.
    Column(
        modifier =
            modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
        verticalArrangement = verticalArrangement,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

@Composable
fun isShortDialogScreen(): Boolean = LocalConfiguration.current.screenHeightDp < SHORT_DIALOG_SCREEN_DP

@Composable
fun DialogHeader(
    title: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    uiScale: Float = 1f,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints)
                    layout(placeable.width, placeable.height) {
                        placeable.place(0, 0)
                    }
                },
            ) {
                Icon(
                    AppIcons.back,
                    stringResource(R.string.back),
                    Modifier.size(22.dp * uiScale),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // With a weight, the title takes the space left beside the buttons, so a long title wraps
        // to two lines and then ellipsizes instead of pushing the close chip out of the row.
        Text(
            title,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 20.sp * uiScale,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        Spacer(Modifier.width(12.dp * uiScale))
        DialogCloseChip(onClose, uiScale)
    }
}

@Composable
fun DialogCloseChip(
    onClick: () -> Unit,
    uiScale: Float = 1f,
) {
    // Passing onClick to Surface makes the whole 36dp circle the touch target; the 20dp icon is
    // centered within it.
    Surface(
        onClick = onClick,
        modifier = Modifier.size(36.dp * uiScale),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.outlineVariant,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Box(Modifier, contentAlignment = Alignment.Center) {
            Icon(
                AppIcons.close,
                stringResource(R.string.close),
                Modifier.size(20.dp * uiScale),
            )
        }
    }
}
