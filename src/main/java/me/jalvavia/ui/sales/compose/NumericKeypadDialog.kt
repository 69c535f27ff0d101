package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.RoundingMode
import me.jalvavia.ui.auth.compose.theme.themedPrimaryButtonColors
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.DialogScrollArea
import me.jalvavia.ui.common.isShortDialogScreen
import me.jalvavia.util.DisplayLineDiscount

/**
 * Every dot becomes a comma. Example: "1234.5" becomes "1234,5".
 */
fun commaDecimal(plain: String): String = plain.replace('.', ',')

fun cartQuantity(quantity: Double): String = commaDecimal(DisplayLineDiscount.formatQuantity(quantity))

/**
 * stripTrailingZeros alone can give an exponent form, such as 1E+1 for 10.00. toPlainString turns
 * it back into "10". Example: 12.50 becomes "12,5".
 */
fun cartPercent(percent: BigDecimal): String = commaDecimal(percent.stripTrailingZeros().toPlainString())

fun KeypadMode.confirmedValue(text: String): BigDecimal {
    // Empty or unparsable text counts as zero. For QUANTITY that zero goes to onConfirm unchanged.
    val raw = text.toBigDecimalOrNull() ?: BigDecimal.ZERO
    return when (this) {
        KeypadMode.QUANTITY -> raw
        // The clamp runs before the rounding. Example: "0.004" becomes 0.01 and "12.345" becomes
        // 12.35. Empty text reaches here as zero and is confirmed as 0.01.
        KeypadMode.PRICE -> raw.coerceIn(BigDecimal("0.01"), BigDecimal("999999.99")).setScale(2, RoundingMode.HALF_UP)
    }
}

/**
 * Display plus keypad for entering a quantity or a price inside a dialog column.
 *
 * - [mode] picks the input limits and the decimal separator ([KeypadMode.decimalComma]); a price
 *   is shown with a trailing " €".
 * - [onConfirm] receives the quantity as typed, or the price clamped to 0.01–999999.99 and
 *   rounded to cents.
 *
 * @param uiScale display UI scale; scales every sp/dp inside the pad.
 */
@Composable
fun ColumnScope.AmountKeypadContent(
    mode: KeypadMode,
    initialText: String,
    onConfirm: (BigDecimal) -> Unit,
    uiScale: Float = 1.0f,
) {
    // There is no key on remember, so a later change to initialText does not reset an entry
    // already in progress.
    var entry by remember { mutableStateOf(KeypadEntry(initialText)) }
    val shown = entry.shown(mode.decimalComma)

    DialogScrollArea {
        KeypadDisplay(
            if (mode == KeypadMode.PRICE) "$shown €" else shown,
            uiScale = uiScale,
        )
    }

    // The gap below the display follows uiScale like the pad itself, so the proportions hold at
    // any scale.
    Spacer(Modifier.height((if (isShortDialogScreen()) 12.dp else 20.dp) * uiScale))

    NumericKeypad(
        onKey = { entry = entry.press(it, mode.limits) },
        onOk = { onConfirm(mode.confirmedValue(entry.text)) },
        decimalComma = mode.decimalComma,
        uiScale = uiScale,
    )
}

@Composable
fun KeypadDisplay(
    text: String,
    uiScale: Float = 1f,
    modifier: Modifier = Modifier,
) {
    KeypadDisplay(
        text = AnnotatedString(text),
        uiScale = uiScale,
        modifier = modifier,
    )
}

/**
 * Price display: the typed amount, then the still-missing cents ghosted in, then the euro sign.
 */
@Composable
fun euroEntryDisplay(entry: KeypadEntry): AnnotatedString {
    // At 35 % alpha of the primary colour, the missing cents read as a hint rather than typed
    // digits.
    val ghost = MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)
    return buildAnnotatedString {
        append(entry.shown(decimalComma = true))
        withStyle(SpanStyle(color = ghost)) {
            // Example: text "12.5" shows "12,5", then a ghosted "0", then " €". Text "12" gets a
            // ghosted ",00".
            append(centsFill(entry.text))
        }
        append(" €")
    }
}

/** The still-untyped tail of a price: ",00" without a decimal point, else the zeros missing to two decimals. */
fun centsFill(text: String): String = when {
    '.' !in text -> ",00"
    else -> "0".repeat((2 - text.substringAfter('.').length).coerceAtLeast(0))
}

/**
 * Returns a modifier that brings its element into view whenever [entry] changes while typing.
 */
@Composable
fun rememberInViewWhileTyping(entry: KeypadEntry): Modifier {
    val requester = remember { BringIntoViewRequester() }
    LaunchedEffect(entry) {
        // The effect reruns on every new entry but scrolls only while entry.typed is true.
        if (entry.typed) requester.bringIntoView()
    }
    // Keyed on the requester, so recompositions keep returning the same Modifier instance.
    return remember(requester) { Modifier.bringIntoViewRequester(requester) }
}

@Composable
fun KeypadDisplay(
    text: AnnotatedString,
    uiScale: Float = 1f,
    modifier: Modifier = Modifier,
) {
    // Long numbers shrink the display: above 7 characters to 72 %, above 10 to 55 %.
    val digits = text.length
    // The length counts everything in the text, including a " €" suffix and ghosted cents.
    // Example: "12,50 €" is 7 characters and stays full size.
    val sp = keypadDisplayFullSp(uiScale) * when {
        digits <= 7 -> 1f
        digits <= 10 -> 0.72f
        else -> 0.55f
    }
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.primary,
        fontSize = sp.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = (sp * DISPLAY_LINE_HEIGHT).sp,
        // Single line only, so the display row height never changes.
        overflow = TextOverflow.Visible,
        softWrap = false,
        maxLines = 1,
        // Digits centred in the line box, without trimming.
        style = LocalTextStyle.current.copy(
            lineHeightStyle = LineHeightStyle(
                alignment = LineHeightStyle.Alignment.Center,
                trim = LineHeightStyle.Trim.None,
            ),
        ),
    )
}

/**
 * This must match the four Row blocks in NumericKeypad, because keypadHeight and fitKeypad size
 * the pad by it.
 */
private const val KEYPAD_ROWS = 4

/**
 * The smallest key height and gap the pad shrinks to (unless the preferred size is already
 * smaller).
 */
val MIN_KEYPAD_KEY = 40.dp
val MIN_KEYPAD_GAP = 4.dp

/**
 * Four-row numeric pad that shrinks its keys and gaps to fit the available height minus
 * [reserveAbove].
 */
@Composable
fun NumericKeypad(
    onKey: (String) -> Unit,
    onOk: () -> Unit,
    modifier: Modifier = Modifier,
    okEnabled: Boolean = true,
    decimalComma: Boolean = false,
    uiScale: Float = 1f,
    /**
     * Space reserved above the pad for what the enclosing layout stacks on top of it; defaults
     * to the display row height ([keypadDisplayHeight]).
     */
    reserveAbove: Dp = keypadDisplayHeight(uiScale),
    bottomStart: (@Composable RowScope.(keyHeight: Dp) -> Unit)? = null,
) {
    val preferred = KeypadSize(key = keypadKeyHeight(uiScale), gap = keypadGap(uiScale))
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // Height left for the pad, or null when the height is unbounded.
        val room = if (constraints.hasBoundedHeight) maxHeight - reserveAbove else null
        val target = fitKeypad(preferred, room)
        val fit = keypadFit(preferred, target, room)
        // Keyed on the fit category, so this reruns only when FULL, SHRUNK or AT_FLOOR changes,
        // not on every new height.
        LaunchedEffect(fit) { logKeypadFit(fit) }
        // Labels shrink with the keys, down to 75 %.
        val contentScale = (target.key / preferred.key).coerceIn(0.75f, 1f)

        @Composable
        fun RowScope.Key(key: String) = KeypadButton(
            text = key,
            onClick = { onKey(key) },
            modifier = Modifier.weight(1f),
            uiScale = uiScale,
            height = target.key,
            contentScale = contentScale,
        )

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(target.gap),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(target.gap),
                verticalAlignment = Alignment.Top,
            ) {
                Key("7")
                Key("8")
                Key("9")
                Key("C")
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(target.gap),
                verticalAlignment = Alignment.Top,
            ) {
                Key("4")
                Key("5")
                Key("6")
                KeypadButton(
                    text = null,
                    icon = AppIcons.backspace,
                    onClick = { onKey("⌫") },
                    modifier = Modifier.weight(1f),
                    uiScale = uiScale,
                    height = target.key,
                    contentScale = contentScale,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(target.gap),
                verticalAlignment = Alignment.Top,
            ) {
                Key("1")
                Key("2")
                Key("3")
                KeypadButton(
                    text = "OK",
                    icon = null,
                    onClick = onOk,
                    isPrimary = true,
                    enabled = okEnabled,
                    modifier = Modifier.weight(1f),
                    uiScale = uiScale,
                    height = target.key,
                    contentScale = contentScale,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(target.gap),
                verticalAlignment = Alignment.Top,
            ) {
                // The first slot takes a column even when empty, and the trailing spacer fills the
                // fourth. This keeps 0 and the decimal key under 2 and 3 in the rows above.
                if (bottomStart != null) bottomStart(target.key) else Spacer(Modifier.weight(1f))
                Key("0")
                KeypadButton(
                    text = if (decimalComma) "," else ".",
                    icon = null,
                    onClick = { onKey(".") },
                    modifier = Modifier.weight(1f),
                    uiScale = uiScale,
                    height = target.key,
                    contentScale = contentScale,
                )
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** Total pad height: 4·key + 3·gap. */
fun keypadHeight(size: KeypadSize): Dp = size.key * KEYPAD_ROWS + size.gap * (KEYPAD_ROWS - 1)

/**
 * Shrinks [preferred] to fit [room] (`null` = unbounded): the gap scales with the missing
 * height, the key takes the rest in whole dp, and both are held at their floors.
 */
fun fitKeypad(preferred: KeypadSize, room: Dp?): KeypadSize = when {
    // The pad shrinks only when the height is bounded and strictly smaller than the preferred
    // total. An exact fit keeps preferred.
    room != null && room < keypadHeight(preferred) -> {
        // Room can be below zero when maxHeight is smaller than reserveAbove, so the factor is
        // held at 0 and the gap falls to its floor. Example: preferred 56 dp keys and 8 dp gaps
        // give 248 dp; with 200 dp of room the factor is about 0.806, the gap about 6.45 dp, and
        // the key (200 − 19.35) / 4 ≈ 45.2, which becomes 45 dp.
        val factor = (room / keypadHeight(preferred)).coerceAtLeast(0f)
        val gap = (preferred.gap * factor)
            .coerceIn(minOf(MIN_KEYPAD_GAP, preferred.gap), preferred.gap)
        // The key gets what the three gaps leave. toInt() truncates, so a key between the floors
        // never pushes the pad past room. Example: with 100 dp of room the key comes out at 22 dp
        // and is raised to the 40 dp floor.
        val key = (room - gap * (KEYPAD_ROWS - 1)) / KEYPAD_ROWS
        KeypadSize(
            key = key.value.toInt().dp.coerceIn(minOf(MIN_KEYPAD_KEY, preferred.key), preferred.key),
            gap = gap,
        )
    }
    else -> preferred
}

/** [KeypadFit.FULL] when unchanged, [KeypadFit.AT_FLOOR] when [size] still overflows [room], else [KeypadFit.SHRUNK]. */
fun keypadFit(preferred: KeypadSize, size: KeypadSize, room: Dp?): KeypadFit = when {
    size == preferred -> KeypadFit.FULL
    // The floors can still overflow. Example: 4·40 + 3·4 = 172 dp in 100 dp of room gives
    // AT_FLOOR.
    room != null && keypadHeight(size) > room -> KeypadFit.AT_FLOOR
    else -> KeypadFit.SHRUNK
}

@Composable
fun KeypadButton(
    text: String? = null,
    icon: ImageVector? = null,
    onClick: () -> Unit,
    isPrimary: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    uiScale: Float = 1f,
    height: Dp = keypadKeyHeight(uiScale),
    /** Extra label/icon shrink when the pad itself shrank ([NumericKeypad]). */
    contentScale: Float = 1f,
) {
    // Label and icon sizes follow both the display scale and the pad shrink.
    val sp = 20 * uiScale * contentScale
    val iconSize = 24 * uiScale * contentScale
    Button(
        onClick = onClick,
        modifier = modifier.height(height),
        enabled = enabled,
        shape = if (isPrimary) MaterialTheme.shapes.medium else MaterialTheme.shapes.large,
        colors = if (isPrimary) {
            themedPrimaryButtonColors()
        } else {
            ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.onSurface,
            )
        },
        border = if (isPrimary) {
            null
        } else {
            BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        },
        contentPadding = PaddingValues(0.dp),
    ) {
        if (text != null) {
            Text(
                text = text,
                fontSize = sp.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        } else if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(iconSize.dp))
        }
    }
}

/**
 * Scales the style's font size, line height and sp letter spacing by [uiScale].
 */
fun TextStyle.uiScaled(uiScale: Float): TextStyle = if (uiScale == 1f) {
    // A scale of 1 returns the same style instance. Letter spacing in em is left alone, since it
    // already follows the scaled font size.
    this
} else {
    copy(
        fontSize = if (fontSize.isSpecified) fontSize * uiScale else fontSize,
        lineHeight = if (lineHeight.isSpecified) lineHeight * uiScale else lineHeight,
        letterSpacing = if (letterSpacing.isSp) letterSpacing * uiScale else letterSpacing,
    )
}

/** Key height, smaller on short dialog screens. */
@Composable
fun keypadKeyHeight(uiScale: Float = 1f): Dp = ((if (isShortDialogScreen()) 48 else 56) * uiScale).dp

/** Gap between keys, smaller on short dialog screens. */
@Composable
fun keypadGap(uiScale: Float = 1f): Dp = ((if (isShortDialogScreen()) 6 else 8) * uiScale).dp

/**
 * Height of the display row: the full-size font times [DISPLAY_LINE_HEIGHT].
 */
@Composable
fun keypadDisplayHeight(uiScale: Float = 1f): Dp = with(LocalDensity.current) {
    (keypadDisplayFullSp(uiScale) * DISPLAY_LINE_HEIGHT).sp.toDp()
}

/** The display's full-size sp; [KeypadDisplay] shrinks below it only for long numbers. */
@Composable
private fun keypadDisplayFullSp(uiScale: Float): Float = (if (isShortDialogScreen()) 44f else 56f) * uiScale

/** The display text's line height as a factor of its font size. */
private const val DISPLAY_LINE_HEIGHT = 1.2f
