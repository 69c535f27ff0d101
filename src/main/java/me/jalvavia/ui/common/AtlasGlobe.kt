package me.jalvavia.ui.common

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cbrt
import kotlin.math.hypot
import kotlin.math.pow
import kotlinx.coroutines.launch
import me.jalvavia.R

private const val BRAND_HUE_MAX = 268.0
private const val BRAND_HUE_MIN = 222.0
private const val BRAND_MIN_CHROMA = 0.07
private const val SHIMMER_MS = 800

// CSS `ease-out`: cubic-bezier(0, 0, .58, 1).
private val CssEaseOut = CubicBezierEasing(0f, 0f, 0.58f, 1f)

/**
 * The Atlas globe mark. On a dark surface with a monochrome brand color the contour
 * silhouette is shown, tinted with onSurface; otherwise the full globe. Tap → one diagonal
 * shimmer sweep; with animations off (animator scale 0) taps do nothing.
 */
@Composable
fun AtlasGlobe(size: Dp, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    // Surfaces with luminance below 0.5 count as dark.
    val onDark = scheme.surface.luminance() < 0.5f
    val specific = onDark && brandMarkFor(scheme.primary.toArgb()) == BrandMark.MONO

    // Animations count as off when the system animator duration scale is 0.
    val context = LocalContext.current
    val animationsOn = remember {
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
    }

    // 0 → 1: the sweep position; at 1 (idle) no sweep is drawn.
    // The brightness curve (0 → 1 → 0 over the sweep) drives the 1.15x boost and scale pulse.
    val progress = remember { Animatable(1f) }
    val scope = rememberCoroutineScope()
    val t = progress.value
    // Triangle curve: t=0.25 gives 0.5, t=0.5 gives 1, and t=0 or idle t=1 gives 0.
    val brightness = if (t < 1f) 1f - abs(t - 0.5f) * 2f else 0f

    // Contour variant → onSurface tint; otherwise an RGB boost of up to 1.15x while sweeping.
    val colorFilter: ColorFilter? = when {
        // The tint takes precedence, so the contour variant never gets the brightness boost, only
        // the scale pulse.
        specific -> ColorFilter.tint(scheme.onSurface)
        // At the peak the factor is 1.15; at t=0.25 it is 1.075. Alpha is left at 1.
        brightness > 0f -> with(1f + 0.15f * brightness) {
            ColorFilter.colorMatrix(ColorMatrix().apply { setToScale(this@with, this@with, this@with, 1f) })
        }
        else -> null
    }

    Box(
        modifier = modifier
            .size(size)
            .pointerInput(animationsOn) {
                detectTapGestures {
                    // Taps during a running sweep are ignored, so a sweep is never restarted
                    // midway.
                    if (animationsOn && !progress.isRunning) {
                        scope.launch {
                            // The idle value is 1, so the sweep has to jump back to 0 before
                            // animating.
                            progress.snapTo(0f)
                            progress.animateTo(1f, tween(SHIMMER_MS, easing = CssEaseOut))
                        }
                    }
                }
            }
            .graphicsLayer { // 3% peak scale pulse on the same brightness curve
                val s = 1f + 0.03f * brightness
                scaleX = s
                scaleY = s
            }
            // Clip to the disc so the sweep doesn't escape the globe
            // (drawWithContent runs inside the clip).
            .clip(CircleShape)
            .drawWithContent {
                drawContent()
                if (t < 1f) {
                    // The band's offset moves from -1x to 2x of the size over the sweep.
                    val x = -1f + 3f * t
                    // Band opacity: fades in over 0–20%, holds full through 20–80%,
                    // fades out over 80–100%.
                    val peak = when {
                        // E.g. t=0.1 and t=0.9 both give 0.5.
                        t < 0.2f -> t / 0.2f
                        t <= 0.8f -> 1f
                        else -> (1f - t) / 0.2f
                    }
                    // A white band rotated 45°, so it sweeps diagonally across the disc.
                    withTransform({
                        // At t=0 the band sits one full size up and left of the disc; at t=1 it is
                        // two sizes down and right, outside the clip either way.
                        translate(left = x * this.size.width, top = x * this.size.height)
                        rotate(45f, center)
                    }) {
                        // The rect covers the whole size, but only the 40–60% stripe is visible,
                        // peaking at 0.9 alpha.
                        drawRect(
                            brush = Brush.horizontalGradient(
                                colorStops = arrayOf(
                                    0f to Color.Transparent,
                                    0.40f to Color.Transparent,
                                    0.50f to Color.White.copy(alpha = 0.9f * peak),
                                    0.60f to Color.Transparent,
                                    1f to Color.Transparent,
                                ),
                            ),
                        )
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(if (specific) R.drawable.atlas_globe_contour else R.drawable.atlas_globe),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            colorFilter = colorFilter,
        )
    }
}

/**
 * Classifies a brand color by its OKLab chroma and hue: colors with enough chroma and a hue
 * in the blue–violet range get the full-color mark, everything else the monochrome one.
 */
fun brandMarkFor(argb: Int): BrandMark {
    // sRGB channel → linear light
    fun linear(channel: Int): Double {
        val c = channel / 255.0
        // Standard sRGB decoding: 255 maps to 1.0, and values at or below 0.04045 use the linear
        // segment.
        return if (c <= 0.04045) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    }

    // Alpha bits are dropped; only the RGB channels affect the classification.
    val r = linear(argb shr 16 and 0xff)
    val g = linear(argb shr 8 and 0xff)
    val b = linear(argb and 0xff)

    val l = cbrt(0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * b)
    val m = cbrt(0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * b)
    val s = cbrt(0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * b)

    val labA = 1.9779984951 * l - 2.428592205 * m + 0.4505937099 * s
    val labB = 0.0259040371 * l + 0.7827717662 * m - 0.808675766 * s

    val chroma = hypot(labA, labB)
    // atan2 yields -180..180°, so adding 360 and taking % 360 maps hue into 0..360; e.g. -90°
    // becomes 270°.
    val hue = (Math.toDegrees(atan2(labB, labA)) + 360.0) % 360.0
    // Both hue bounds are inclusive. Grays have chroma near 0, so they stay MONO whatever their
    // unstable hue.
    return if (chroma >= BRAND_MIN_CHROMA && hue in BRAND_HUE_MIN..BRAND_HUE_MAX) BrandMark.COLOR else BrandMark.MONO
}
