/*
 * Draws the tables that have a layout as a pannable, zoomable floor plan on a Compose Canvas, with
 * each tile's colors, label, amount and ready badge taken from its TableStatus. Plan coordinates
 * map to the screen through one shared scale and offset (screen = plan * viewScale + viewOffset),
 * and drawing, hit-testing and gestures all use that same mapping. A LaunchedEffect keyed on table
 * geometry and canvas size sets the opening view, refits when the width changes before the user
 * has moved, and otherwise only clamps the offset. Pinch, pan and the fit button change scale and
 * offset, with clampOffset keeping part of the plan on screen. Pure helpers compute plan bounds,
 * fit scales and which label variant fits inside a tile.
 */
package me.jalvavia.ui.tables.compose

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.util.CurrencyFormatter

/**
 * Upper zoom bound for both pinch gestures and the fit helpers; the lower bound for pinching is
 * the current fit scale.
 */
private const val MAX_SCALE = 6.0f
/**
 * Fitting never makes the smallest table's longer side larger than this on screen.
 */
private val FIT_MAX_TILE = 112.dp
/**
 * After clamping, at least this much of the plan's bounding box stays inside each canvas edge.
 */
private val PAN_MARGIN = 56.dp

/**
 * Captures the last run of digits before any trailing whitespace, so a label such as "Terrace 12"
 * is shown as just "12".
 */
private val TRAILING_DIGITS =
    Regex("""(\d+)\s*$""")
private val LABEL_INSET = 2.dp
private val READY_BADGE_GREEN = Color(0xFF16A34A)

@Composable
fun TablesFloorPlan(
    tables: List<TableStatus>,
    currentUserId: Int,
    transferSourceId: Int?,
    onTap: (TableStatus) -> Unit,
    readyCounts: Map<Int, Int> = emptyMap(),
    dimmedIds: Set<Int> = emptySet(),
    modifier: Modifier = Modifier
) {
    // Only tables with a position and a positive width and height are drawn, hit-tested or counted
    // in the bounds.
    val placed = remember(tables) { tables.filter { it.hasLayout() } }
    val textMeasurer = rememberTextMeasurer()
    // The pointerInput blocks restart only when placed or bounds change, so they read the latest
    // onTap through this holder.
    val currentOnTap = rememberUpdatedState(onTap)
    val background = MaterialTheme.colorScheme.background

    val pressedId = remember { mutableStateOf<Int?>(null) }
    // Kept after release so the released tile keeps following pressScale while it springs back to
    // 1.
    val lastPressedId = remember { mutableStateOf<Int?>(null) }
    val pressScale = remember { Animatable(1f) }
    // A new press cancels the running animation and shrinks the tile to 0.94 in 70 ms; release
    // returns it to 1 in 120 ms.
    LaunchedEffect(pressedId.value) {
        if (pressedId.value != null) {
            pressScale.animateTo(0.94f, tween(70))
        } else {
            pressScale.animateTo(1f, tween(120))
        }
    }
    // Both depend only on plan units, so they are recomputed just when the placed list changes.
    val bounds = remember(placed) { planBounds(placed) }
    val capTileDim = remember(placed) { capTileSide(placed) }

    val density = LocalDensity.current
    val fitMaxTilePx = with(density) { FIT_MAX_TILE.toPx() }
    val panMarginPx = with(density) { PAN_MARGIN.toPx() }

    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val viewScale = remember { mutableStateOf(1f) }
    val viewOffset = remember { mutableStateOf(Offset.Zero) }

    val initialized = remember { mutableStateOf(false) }
    val userMoved = remember { mutableStateOf(false) }

    // Canvas width used by the last openView; a different width with no user interaction triggers
    // a refit.
    val fittedWidth = remember { mutableStateOf(0f) }

    // Built only from ids and rotations truncated to Int, so moving or resizing a table without
    // changing these leaves the key the same.
    val geometryKey = remember(placed) {
        placed.joinToString("|") { "${it.id}:${it.rotation.toInt()}" }
    }
    val viewGeometryKey = remember { mutableStateOf<String?>(null) }

    // Waits until the canvas has a size and something is placed; until then initialized stays
    // false and the Canvas draws nothing.
    LaunchedEffect(geometryKey, canvasSize.value) {
        val size = canvasSize.value
        if (size.width <= 0 || size.height <= 0 || placed.isEmpty()) return@LaunchedEffect
        val width = size.width.toFloat()
        val height = size.height.toFloat()

        // A first run or new geometry resets the view, an untouched view is refitted when the
        // width changes, and any other case keeps the user's view, clamped to the new size.
        if (!initialized.value || viewGeometryKey.value != geometryKey) {
            openView(bounds, capTileDim, fitMaxTilePx, viewScale, viewOffset, fittedWidth, width, height)
            viewGeometryKey.value = geometryKey
            userMoved.value = false
            initialized.value = true
        } else if (!userMoved.value && width != fittedWidth.value) {
            openView(bounds, capTileDim, fitMaxTilePx, viewScale, viewOffset, fittedWidth, width, height)
        } else {
            viewOffset.value = clampOffset(bounds, panMarginPx, viewOffset.value, viewScale.value, width, height)
        }
    }

    Box(modifier = modifier.clipToBounds()) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { canvasSize.value = it }
                .pointerInput(placed, bounds) {
                    // The rotation argument is ignored, so a two-finger twist only zooms and pans.
                    detectTransformGestures { centroid, pan, zoom, _ ->
                        val width = size.width.toFloat()
                        val height = size.height.toFloat()
                        val oldScale = viewScale.value
                        // Zooming out stops at the scale where the whole plan fits.
                        val minScale = fitScale(bounds, capTileDim, fitMaxTilePx, width, height)
                        val newScale = (oldScale * zoom).coerceIn(minScale, MAX_SCALE)
                        // Zoom around the gesture centroid, then apply the pan.
                        val moved = (viewOffset.value - centroid) * (newScale / oldScale) + centroid + pan
                        viewScale.value = newScale
                        viewOffset.value = clampOffset(bounds, panMarginPx, moved, newScale, width, height)
                        // From now on width changes no longer refit the view.
                        userMoved.value = true
                    }
                }
                .pointerInput(placed, bounds) {
                    // onPress animates only when a table is hit; tryAwaitRelease returns on
                    // release or cancel, after which the press is cleared.
                    detectTapGestures(
                        onPress = { point ->
                            val hit = hitAt(placed, viewScale, viewOffset, point)
                            if (hit != null) {
                                lastPressedId.value = hit.id
                                pressedId.value = hit.id
                                tryAwaitRelease()
                                pressedId.value = null
                            }
                        },
                        onTap = { point -> hitAt(placed, viewScale, viewOffset, point)?.let { currentOnTap.value(it) } }
                    )
                }
        ) {
            // The view is not set yet, so drawing would use a default scale and offset.
            if (!initialized.value) return@Canvas
            val currentScale = viewScale.value
            val offsetX = viewOffset.value.x
            val offsetY = viewOffset.value.y

            // Later tables draw on top, which is why hitAt searches the list in reverse.
            placed.forEach { table ->
                val x = (table.positionX ?: 0.0).toFloat() * currentScale + offsetX
                val y = (table.positionY ?: 0.0).toFloat() * currentScale + offsetY
                val w = (table.width ?: 100.0).toFloat() * currentScale
                val h = (table.height ?: 100.0).toFloat() * currentScale
                val cx = x + w / 2f
                val cy = y + h / 2f
                val center = Offset(cx, cy)

                val lockedByMe = table.lockedByUserId != null && table.lockedByUserId == currentUserId
                val lockedByOther = table.lockedByUserId != null && table.lockedByUserId != currentUserId
                val isTransferSource = transferSourceId == table.id
                val colors = tableTileColors(lockedByMe, lockedByOther, isTransferSource, table.color, background)
                // True for a round table (case-insensitive "ROUND"); any other shape draws as a
                // rounded rectangle.
                val shape = table.shape.equals("ROUND", ignoreCase = true)
                val rim = colors.rimWidth.toPx()
                val tableAlpha = if (table.id in dimmedIds) 0.4f else 1f
                // Only the most recently pressed tile follows pressScale; every other tile stays
                // at 1.
                val tileScale = if (lastPressedId.value == table.id) pressScale.value else 1f

                // The press scale applies to the tile and its label; only the tile itself is rotated.
                scale(tileScale, tileScale, pivot = center) {
                    rotate(table.rotation.toFloat(), pivot = center) {
                        if (shape) {
                            // A round table uses its smaller side as the diameter, centered in its
                            // rectangle.
                            val diameter = minOf(w, h)
                            drawCircle(colors.fill, radius = diameter / 2f, center = center, alpha = tableAlpha)
                            if (rim > 0f) {
                                // The stroke is centered at radius + rim / 2, so the rim lies just
                                // outside the fill instead of covering it.
                                drawCircle(colors.rim, radius = diameter / 2f + rim / 2f, center = center, alpha = tableAlpha,
                                    style = Stroke(width = rim))
                            }
                        } else {
                            val corner = CornerRadius(6.dp.toPx())
                            drawRoundRect(colors.fill, topLeft = Offset(x, y), size = Size(w, h), cornerRadius = corner, alpha = tableAlpha)
                            if (rim > 0f) {
                                // The rectangle is grown by half the rim on every side, so the
                                // stroke sits outside the fill like the round rim.
                                drawRoundRect(colors.rim, topLeft = Offset(x - rim / 2f, y - rim / 2f),
                                    size = Size(w + rim, h + rim), cornerRadius = CornerRadius(corner.x + rim / 2f),
                                    style = Stroke(width = rim), alpha = tableAlpha)
                            }
                        }
                    }

                    val trimmed = table.label.trim()
                    val numberPart = TRAILING_DIGITS.find(trimmed)?.groupValues?.get(1)
                    val isNumeric = numberPart != null
                    // Uses the trailing number when there is one, otherwise the untrimmed label;
                    // numbers get 18 sp, text 14 sp.
                    val label = numberPart ?: table.label
                    // The transfer source shows "Izvor" instead of its amount.
                    val showAmount = table.orderCount > 0 && !isTransferSource
                    val labelLayout = textMeasurer.measure(
                        AnnotatedString(label),
                        style = TextStyle(color = colors.text, fontSize = if (isNumeric) 18.sp else 14.sp, fontWeight = FontWeight.Bold)
                    )
                    val detailText = when {
                        showAmount -> floorPlanAmount(table.totalAmount)
                        isTransferSource -> "Izvor"
                        else -> null
                    }
                    val detailLayout = detailText?.let {
                        textMeasurer.measure(
                            AnnotatedString(it),
                            style = TextStyle(color = colors.text, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        )
                    }
                    // The text is not rotated, so the fit is checked against the unrotated tile
                    // size together with the table's rotation.
                    val variant = floorPlanTileLabel(
                        labelLayout.size.width.toFloat(), labelLayout.size.height.toFloat(),
                        detailLayout?.size?.width?.toFloat(), detailLayout?.size?.height?.toFloat(),
                        gap = 1f, shapeW = w, shapeH = h, round = shape, rotationDeg = table.rotation, inset = LABEL_INSET.toPx()
                    )
                    // NUMBER_AND_SUB stacks label and detail with a 1 px gap, centered as a block
                    // on the tile; NUMBER draws only the label; NONE draws nothing.
                    if (variant != TileLabel.NONE) {
                        val drawDetail = if (variant == TileLabel.NUMBER_AND_SUB) detailLayout else null
                        val gap = if (drawDetail != null) 1 else 0
                        val blockHeight = labelLayout.size.height + (drawDetail?.size?.height ?: 0) + gap
                        val top = cy - blockHeight / 2f
                        drawText(labelLayout, topLeft = Offset(cx - labelLayout.size.width / 2f, top), alpha = tableAlpha)
                        drawDetail?.let {
                            drawText(it, topLeft = Offset(cx - it.size.width / 2f, top + labelLayout.size.height + 1f),
                                alpha = tableAlpha)
                        }
                    }
                }

                // The badge sits outside the scale and rotate blocks, at the top-right corner of
                // the unrotated rectangle, only on tiles at least 24 dp wide; counts above 9 show
                // as "9+".
                val readyCount = readyCounts[table.id] ?: 0
                if (readyCount > 0 && w >= 24.dp.toPx()) {
                    val radius = 9.dp.toPx()
                    val ex = x + w - radius * 0.5f
                    val ey = y + radius * 0.5f
                    drawCircle(Color.White, radius = radius + 1.5.dp.toPx(), center = Offset(ex, ey), alpha = tableAlpha)
                    drawCircle(READY_BADGE_GREEN, radius = radius, center = Offset(ex, ey), alpha = tableAlpha)
                    val countLayout = textMeasurer.measure(
                        AnnotatedString(if (readyCount > 9) "9+" else readyCount.toString()),
                        style = TextStyle(color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    )
                    drawText(countLayout,
                        topLeft = Offset(ex - countLayout.size.width / 2f, ey - countLayout.size.height / 2f),
                        alpha = tableAlpha)
                }
            }
        }

        // Fits the whole plan and centers it on both axes, unlike the portrait opening view;
        // setting userMoved keeps a later width change from replacing this view.
        if (placed.isNotEmpty()) {
            FilledTonalIconButton(
                onClick = {
                    val size = canvasSize.value
                    val width = size.width.toFloat()
                    val height = size.height.toFloat()
                    if (width > 0f && height > 0f) {
                        val scale = fitScale(bounds, capTileDim, fitMaxTilePx, width, height)
                        viewScale.value = scale
                        viewOffset.value = centeredOffset(bounds, scale, width, height)
                        userMoved.value = true
                    }
                },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp),
                content = showAllTablesIcon,
            )
        }
    }
}

// Topmost table (last drawn) whose unrotated screen rectangle contains the point.
internal fun hitAt(
    placed: List<TableStatus>,
    viewScale: MutableState<Float>,
    viewOffset: MutableState<Offset>,
    point: Offset
): TableStatus? {
    // The rectangle ignores rotation and press scale, so corners of a rotated tile can miss and
    // areas outside it can hit; scale and offset are read at call time.
    return placed.asReversed().firstOrNull { table ->
        val x = (table.positionX ?: 0.0).toFloat() * viewScale.value + viewOffset.value.x
        val y = (table.positionY ?: 0.0).toFloat() * viewScale.value + viewOffset.value.y
        val w = (table.width ?: 100.0).toFloat() * viewScale.value
        val h = (table.height ?: 100.0).toFloat() * viewScale.value
        point.x in x..(x + w) && point.y in y..(y + h)
    }
}

/**
 * Subtracts FitFraction padding on each side first: a 1000x600 canvas, bounds 800x400, capTileDim
 * 100 and fitMaxTilePx 300 give usable 936x536 and min(1.17, 1.34, 3) = 1.17.
 */
internal fun fitScale(bounds: Bounds, capTileDim: Float, fitMaxTilePx: Float, availW: Float, availH: Float): Float {
    val pad = 2 * FitFraction
    val usableW = (availW - pad).coerceAtLeast(1f)
    val usableH = (availH - pad).coerceAtLeast(1f)
    return cappedFitScale(usableW, usableH, bounds.w.toFloat(), bounds.h.toFloat(), capTileDim, fitMaxTilePx)
}

/**
 * Centers the scaled bounding box in the usable area shifted by the padding, then subtracts the
 * scaled bounds origin because the plan need not start at 0,0.
 */
private fun centeredOffset(bounds: Bounds, scale: Float, width: Float, height: Float): Offset {
    val pad = 2 * FitFraction
    val usableW = (width - pad).coerceAtLeast(1f)
    val usableH = (height - pad).coerceAtLeast(1f)
    val tx = (usableW - bounds.w.toFloat() * scale) / 2f + FitFraction - bounds.x.toFloat() * scale
    val ty = (usableH - bounds.h.toFloat() * scale) / 2f + FitFraction - bounds.y.toFloat() * scale
    return Offset(tx, ty)
}

// Landscape fits the whole plan; portrait fills the width and places the plan vertically.
private fun openView(
    bounds: Bounds, capTileDim: Float, fitMaxTilePx: Float,
    viewScale: MutableState<Float>,
    viewOffset: MutableState<Offset>,
    fittedWidth: MutableState<Float>,
    width: Float, height: Float
) {
    val pad = 2 * FitFraction
    val usableW = (width - pad).coerceAtLeast(1f)
    val usableH = (height - pad).coerceAtLeast(1f)
    // Only a strictly wider canvas counts as landscape; a square canvas takes the portrait path.
    if (width > height) {
        val scale = fitScale(bounds, capTileDim, fitMaxTilePx, width, height)
        viewScale.value = scale
        viewOffset.value = centeredOffset(bounds, scale, width, height)
    } else {
        val fit = fitScale(bounds, capTileDim, fitMaxTilePx, width, height)
        // In portrait the plan fills the width unless the tile cap is lower, but never drops below
        // the full fit; it is centered horizontally and placed vertically by openFloorPlanOffsetY.
        val scale = maxOf(fit, openFloorPlanScale(usableW, bounds.w.toFloat(), capTileDim, fitMaxTilePx))
        viewScale.value = scale
        val openY = openFloorPlanOffsetY(FitFraction, usableH, bounds.y.toFloat(), bounds.h.toFloat(), scale)
        viewOffset.value = Offset(centeredOffset(bounds, scale, width, height).x, openY)
    }
    fittedWidth.value = width
}

internal fun clampOffset(
    bounds: Bounds,
    pad: Float,
    offset: Offset,
    scale: Float,
    width: Float,
    height: Float
): Offset {
    val bboxW = bounds.w.toFloat() * scale
    val bboxH = bounds.h.toFloat() * scale
    val minX = bounds.x.toFloat() * scale
    val minY = bounds.y.toFloat() * scale
    // minDx keeps the box's right edge at least pad from the left side, and maxDx keeps its left
    // edge at least pad from the right side.
    val minDx = pad - bboxW - minX
    val maxDx = width - pad - minX
    // When minDx exceeds maxDx, which needs a canvas narrower than 2 * pad - bboxW, the box is
    // centered instead.
    val dx = if (minDx <= maxDx) offset.x.coerceIn(minDx, maxDx) else (width - bboxW) / 2f - minX
    val minDy = pad - bboxH - minY
    val maxDy = height - pad - minY
    val dy = if (minDy <= maxDy) offset.y.coerceIn(minDy, maxDy) else (height - bboxH) / 2f - minY
    return Offset(dx, dy)
}

/**
 * Padding in raw pixels, not scaled by density, on each side for fitting and centering.
 */
private const val FitFraction = 32f

fun cappedFitScale(
    availW: Float,
    availH: Float,
    bboxW: Float,
    bboxH: Float,
    smallestTile: Float,
    maxTilePx: Float
): Float {
    // byTile is the scale at which the smallest tile reaches maxTilePx; the result is the smallest
    // of the three limits, clamped to 0.05..MAX_SCALE. bboxW and bboxH are not guarded here, but
    // planBounds keeps both at 1 or more.
    val byTile = maxTilePx / smallestTile.coerceAtLeast(1f)
    return min(availW / bboxW, min(availH / bboxH, byTile)).coerceIn(0.05f, MAX_SCALE)
}

fun openFloorPlanScale(
    availW: Float,
    bboxW: Float,
    smallestTile: Float,
    maxTilePx: Float
): Float {
    val byTile = maxTilePx / smallestTile.coerceAtLeast(1f)
    // Only the width limit and the tile cap apply, so the content may be taller than the canvas.
    return min(availW / bboxW.coerceAtLeast(1f), byTile).coerceIn(0.05f, MAX_SCALE)
}

/**
 * Takes the formatter's text without the euro sign and trims the leftover whitespace.
 */
fun floorPlanAmount(amount: Double): String =
    CurrencyFormatter.format(amount).replace("\u20ac", "").trim()

// Axis-aligned box around a table, taking its rotation into account.
fun tableExtent(x: Double, y: Double, w: Double, h: Double, rotationDeg: Double, round: Boolean): Bounds {
    val cx = x + w / 2.0
    val cy = y + h / 2.0
    // A round table's extent is its circle, which rotation does not change.
    if (round) {
        val r = min(w, h) / 2.0
        return Bounds(cx - r, cy - r, 2.0 * r, 2.0 * r)
    }
    val rad = Math.toRadians(rotationDeg)
    val cosA = abs(cos(rad))
    val sinA = abs(sin(rad))
    // Projected half-extents of the rotated rectangle: 100x50 at 90 degrees gives halfW 25 and
    // halfH 50.
    val halfW = (w * cosA + h * sinA) / 2.0
    val halfH = (w * sinA + h * cosA) / 2.0
    return Bounds(cx - halfW, cy - halfH, halfW * 2.0, 2.0 * halfH)
}

fun planBounds(placed: List<TableStatus>): Bounds {
    // The unit box keeps the fit divisions away from zero when nothing is placed.
    if (placed.isEmpty()) return Bounds(0.0, 0.0, 1.0, 1.0)
    var minX = Double.MAX_VALUE
    var minY = Double.MAX_VALUE
    var maxX = -Double.MAX_VALUE
    var maxY = -Double.MAX_VALUE
    for (table in placed) {
        // Width and height are raised to at least 1 so that no table adds an empty extent.
        val extent = tableExtent(
            table.positionX ?: 0.0,
            table.positionY ?: 0.0,
            (table.width ?: 100.0).coerceAtLeast(1.0),
            (table.height ?: 100.0).coerceAtLeast(1.0),
            table.rotation,
            table.shape.equals("ROUND", ignoreCase = true)
        )
        minX = min(minX, extent.x)
        minY = min(minY, extent.y)
        maxX = max(maxX, extent.x + extent.w)
        maxY = max(maxY, extent.y + extent.h)
    }
    return Bounds(minX, minY, (maxX - minX).coerceAtLeast(1.0), (maxY - minY).coerceAtLeast(1.0))
}

// Smallest of the tables' longer sides.
fun capTileSide(placed: List<TableStatus>): Float {
    if (placed.isEmpty()) return 1f
    // The longer side of each table, then the smallest of these: tables 80x40 and 120x60 give 80.
    val smallest = placed.minOf { max(it.width ?: 100.0, it.height ?: 100.0) }
    return smallest.toFloat().coerceAtLeast(1f)
}

fun labelFitsShape(
    blockW: Float,
    blockH: Float,
    shapeW: Float,
    shapeH: Float,
    round: Boolean,
    rotationDeg: Double,
    inset: Float
): Boolean {
    val halfW = blockW / 2f
    val halfH = blockH / 2f
    // A round tile fits when the text block's half-diagonal is within the radius minus inset.
    if (round) {
        val r = min(shapeW, shapeH) / 2f - inset
        return r > 0f && halfW * halfW + halfH * halfH <= r * r
    }
    // The block's half-extents projected onto the rotated rectangle's axes must stay within each
    // half side minus inset.
    val rad = Math.toRadians(rotationDeg)
    val cosA = abs(cos(rad)).toFloat()
    val sinA = abs(sin(rad)).toFloat()
    return halfW * cosA + halfH * sinA <= shapeW / 2f - inset &&
        halfW * sinA + halfH * cosA <= shapeH / 2f - inset
}

fun floorPlanTileLabel(
    numberW: Float,
    numberH: Float,
    subW: Float?,
    subH: Float?,
    gap: Float,
    shapeW: Float,
    shapeH: Float,
    round: Boolean,
    rotationDeg: Double,
    inset: Float
): TileLabel {
    // Label and detail stacked together are tried first; otherwise the label alone, otherwise
    // nothing.
    if (subW != null && subH != null &&
        labelFitsShape(max(numberW, subW), numberH + gap + subH, shapeW, shapeH, round, rotationDeg, inset)
    ) {
        return TileLabel.NUMBER_AND_SUB
    }
    return if (labelFitsShape(numberW, numberH, shapeW, shapeH, round, rotationDeg, inset)) TileLabel.NUMBER
    else TileLabel.NONE
}

/**
 * Requires both coordinates and a positive width and height; a missing size counts as 0.
 */
private fun TableStatus.hasLayout(): Boolean =
    positionX != null && positionY != null && (width ?: 0.0) > 0.0 && (height ?: 0.0) > 0.0

/**
 * True when any table would be drawn on the plan.
 */
fun hasAnyPlacedTable(tables: List<TableStatus>): Boolean = tables.any { it.hasLayout() }

// At least two placed tables that are not all at the same position.
fun hasUsableFloorPlan(tables: List<TableStatus>): Boolean {
    val placed = tables.filter { it.hasLayout() }
    if (placed.size < 2) return false
    // Distinct positions: two tables both at (10, 10) do not count, while (10, 10) and (20, 10)
    // do.
    return placed.map { it.positionX to it.positionY }.toSet().size >= 2
}

// Centers the plan vertically when it fits, otherwise anchors it at the top padding.
fun openFloorPlanOffsetY(pad: Float, availH: Float, bboxY: Float, bboxH: Float, s: Float): Float {
    // With s 2, bboxH 200 and availH 500, content is 400, so top = pad + 50 - bboxY * 2; content
    // taller than availH is anchored at pad.
    val contentH = bboxH * s
    return (if (contentH <= availH) pad + (availH - contentH) / 2f else pad) - bboxY * s
}
