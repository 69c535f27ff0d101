package me.jalvavia.ui.common

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Skeleton loaders: pulsing placeholder blocks shaped like the content they
// stand in for.
//
// ONE shared pulse: wrap any screen's loading composable (or the whole skeleton
// tree) in [SkeletonPulse] and the opacity fade runs on a single transition,
// providing the alpha through a composition local the [SkeletonBox] leaves read.

// Pulse opacity from the single shared transition. Null outside a [SkeletonPulse]
// wrapper, where a box renders at full opacity rather than invisible.
private val LocalSkeletonAlpha: ProvidableCompositionLocal<State<Float>?> = staticCompositionLocalOf { null }

/** Wraps a loading subtree in a single shared opacity pulse. */
@Composable
fun SkeletonPulse(content: @Composable () -> Unit) {
    // A nested SkeletonPulse provides its own alpha, so boxes inside it follow the inner
    // transition instead of the outer one.
    val transition = rememberInfiniteTransition(label = "skeleton")
    // The fade runs from 1 to 0.5 over 1000 ms, then reverses, so one full pulse takes 2000 ms.
    val alpha = transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_000, easing = CubicBezierEasing(0.4f, 0f, 0.6f, 1f)),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "skeletonAlpha",
    )
    // The provided value is the State object, which stays the same across frames, so the static
    // local never invalidates the content while the pulse runs.
    CompositionLocalProvider(LocalSkeletonAlpha provides alpha, content = content)
}

/** A single pulsing block. Reads the shared pulse alpha. */
@Composable
fun SkeletonBox(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(6.dp),
) {
    // The pulse scales this 0.09 alpha, so the fill moves between 0.09 and 0.045 of onSurface.
    val base = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.09f)
    // This reads the State holder, not its Float, so the changing alpha stays out of composition.
    val pulse = LocalSkeletonAlpha.current
    // The pulse is read inside drawBehind, so each animation frame only redraws this box and does
    // not recompose it.
    Box(
        modifier
            .clip(shape)
            .drawBehind { drawRect(base.copy(alpha = base.alpha * (pulse?.value ?: 1f))) },
    )
}

/** A pulsing line `widthFrac` of the available width and `height` tall. */
@Composable
private fun Bar(widthFrac: Float, height: Dp) {
    // The fraction applies to whatever width the parent offers, not to the screen.
    SkeletonBox(Modifier.fillMaxWidth(widthFrac).height(height))
}

/** A fixed-size pulsing bar. */
@Composable
private fun Bar(width: Dp, height: Dp, shape: Shape = RoundedCornerShape(6.dp)) {
    SkeletonBox(Modifier.width(width).height(height), shape = shape)
}

/**
 * A column of full-width cards, each `padding 14, radius 14` with a 14 title Bar
 * (0.6 of width) beside a 64-wide Bar, a 10 meta Bar (0.5 of width), and an
 * optional right pill.
 */
@Composable
fun CardListSkeleton(count: Int, modifier: Modifier = Modifier, pill: Boolean = false, gap: Dp = 8.dp) {
    SkeletonPulse {
        Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(gap)) {
            repeat(count) {
                CardSkeleton(pill = pill)
            }
        }
    }
}

@Composable
private fun CardSkeleton(pill: Boolean) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted Box gets the width left after the 64dp bar, so 0.6 is a fraction of
            // that remainder, not of the card.
            Box(Modifier.weight(1f)) { Bar(0.6f, 14.dp) }
            Bar(64.dp, 14.dp)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { Bar(0.5f, 10.dp) }
            // Without the pill, the meta Bar's Box takes the full row width.
            if (pill) Bar(84.dp, 18.dp, shape = CircleShape)
        }
    }
}

/**
 * The two-group invoice skeleton: a header row of two 10-tall Bars then a run
 * of 2 cards, then another header row then a run of 3 cards.
 */
@Composable
fun InvoiceListSkeleton(modifier: Modifier = Modifier) {
    SkeletonPulse {
        Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The first group has 2 cards and the second has 3, each under its own header row.
            listOf(2, 3).forEach { n ->
                Row(
                    Modifier.padding(start = 2.dp, top = 8.dp, bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Bar(56.dp, 10.dp)
                    Bar(96.dp, 10.dp)
                }
                repeat(n) { CardSkeleton(pill = true) }
            }
        }
    }
}

/**
 * Grouped-rows skeleton — a single rounded container of [count] stacked rows,
 * each a `minHeight` tap-row with an optional 40 avatar circle + a 13 title Bar
 * (+ optional 10 second line), separated by hairline dividers.
 */
@Composable
fun GroupedRowsSkeleton(
    count: Int,
    modifier: Modifier = Modifier,
    avatar: Boolean = false,
    rowHeight: Dp = 64.dp,
    secondLine: Boolean = true,
) {
    SkeletonPulse {
        Column(
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // Dividers go only between rows, so count rows draw count - 1 dividers; zero or
            // negative count leaves an empty rounded container.
            repeat(count) { i ->
                if (i > 0) HorizontalDivider(color = AtlasFormColors.divider)
                // rowHeight is a minimum, so a row grows if its avatar and lines need more height.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = rowHeight)
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (avatar) SkeletonBox(Modifier.size(40.dp), shape = CircleShape)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Even and odd rows alternate title widths so the rows do not look
                        // identical.
                        Bar(if (i % 2 == 0) 0.55f else 0.4f, 13.dp)
                        if (secondLine) Bar(0.7f, 10.dp)
                    }
                }
            }
        }
    }
}

/**
 * Tile-grid skeleton — [columns] × [rows] tiles in a weighted row grid.
 */
@Composable
fun TileGridSkeleton(
    columns: Int,
    rows: Int,
    modifier: Modifier = Modifier,
    tileHeight: Dp? = null,
    circle: Boolean = false,
    gap: Dp = 8.dp,
) {
    SkeletonPulse {
        Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(gap)) {
            repeat(rows) {
                Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                    // Equal weights share the row after the gaps; for example, 3 columns with 8dp
                    // gaps in 344dp give (344 - 16) / 3 ≈ 109.3dp per tile.
                    repeat(columns) {
                        SkeletonBox(
                            Modifier
                                .weight(1f)
                                .let { if (tileHeight != null && !circle) it.height(tileHeight) else it.aspectRatio(1f) },
                            shape = if (circle) CircleShape else RoundedCornerShape(12.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Form skeleton — a neutral card of stacked labeled fields (12sp label over a
 * 48-tall 10-radius input).
 */
@Composable
fun FormSkeleton(labels: List<String>, modifier: Modifier = Modifier) {
    SkeletonPulse {
        Column(
            modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            labels.forEach { label ->
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Field labels are real text; only the inputs are placeholders.
                    Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    SkeletonBox(Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(10.dp))
                }
            }
        }
    }
}

/**
 * Detail / dashboard skeleton: a header avatar+2-line card, a [tiles]-tile stat
 * strip, and a grouped-row block of [rows] rows.
 */
@Composable
fun DetailPageSkeleton(
    modifier: Modifier = Modifier,
    tiles: Int = 4,
    rows: Int = 3,
) {
    SkeletonPulse {
        Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SkeletonBox(Modifier.size(52.dp), shape = CircleShape)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Bar(0.7f, 16.dp)
                    Bar(0.5f, 11.dp)
                }
            }
            // Skipping the Row when tiles is 0 avoids an empty child that would still take a 12dp
            // gap.
            if (tiles > 0) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    repeat(tiles) {
                        SkeletonBox(
                            Modifier.weight(1f).height(64.dp),
                            shape = RoundedCornerShape(12.dp),
                        )
                    }
                }
            }
            // The zero-height spacer adds one more 12dp gap below the last item.
            Spacer(Modifier.height(0.dp))
            // This block sits inside the Column and runs its own nested SkeletonPulse.
            // The spacer above gives it the extra 12dp gap from the items before it.
            if (rows > 0) {
                GroupedRowsSkeleton(
                    count = rows,
                    modifier = Modifier,
                    rowHeight = 58.dp,
                )
            }
        }
    }
}

/** A single inline pulsing line sized to inline placeholder text. */
@Composable
fun InlineSkeleton(width: Dp, height: Dp = 12.dp) {
    // Each inline placeholder starts its own pulse transition.
    SkeletonPulse { Bar(width, height) }
}
