package me.jalvavia.ui.sales.compose

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import me.jalvavia.R
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.sync.SyncVatGroup
import me.jalvavia.ui.auth.compose.theme.AtlasColors
import me.jalvavia.ui.auth.compose.theme.iconChipColors
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.DialogCard
import me.jalvavia.ui.common.DiscardChangesDialog
import me.jalvavia.ui.common.ScrimDialog
import me.jalvavia.util.CurrencyFormatter
import me.jalvavia.util.log.FileLogger

const val NOTE_DISCARD_SENTENCE = "Izmjene na napomeni nisu sačuvane."

/**
 * The slide, the fade and the size change all use this duration, so they finish together.
 */
private const val STEP_MILLIS = 300

private const val TAG = "CartItemDetail"

/**
 * Forward steps (MENU → a sub-screen) slide in from the right, going back (sub-screen → MENU)
 * slides in from the left, with matching exit directions, a cross-fade and a clipped size hand-off.
 */
internal fun AnimatedContentTransitionScope<CartItemStep>.stepTransition(): ContentTransform {
    // Any target other than MENU counts as forward. The slide offset lambdas receive the full
    // width, so forward enters from +width and leaves to -width; going back mirrors this.
    val forward = targetState != CartItemStep.MENU
    val spec = tween<IntOffset>(durationMillis = STEP_MILLIS, easing = FastOutSlowInEasing)
    val fade = tween<Float>(durationMillis = STEP_MILLIS)
    val enter = slideInHorizontally(spec) { if (forward) it else -it } + fadeIn(fade)
    val exit = slideOutHorizontally(spec) { if (forward) -it else it } + fadeOut(fade)
    // clip = true keeps the sliding content inside the card while its size animates between steps
    // of different heights.
    return (enter togetherWith exit)
        .using(
            SizeTransform(clip = true, sizeAnimationSpec = { _, _ ->
                tween(durationMillis = STEP_MILLIS, easing = FastOutSlowInEasing)
            }),
        )
}

/** A handler that applies the value and then runs this close action. */
internal fun <T> (() -> Unit).thenCloseWith(apply: (T) -> Unit): (T) -> Unit = { value ->
    apply(value)
    this()
}

/** [apply], then [close]. */
internal fun <T> thenClose(close: () -> Unit, apply: (T) -> Unit): (T) -> Unit = close.thenCloseWith(apply)

@Composable
fun CartItemDetailModal(
    cartItem: CartItem,
    onQuantityChange: (BigDecimal) -> Unit,
    onDiscountChange: (BigDecimal) -> Unit,
    onPriceChange: (BigDecimal) -> Unit,
    onNoteChange: (String) -> Unit,
    onVatGroupChange: (SyncVatGroup?) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    zeroVatGroups: List<SyncVatGroup> = emptyList(),
    ownVatRateKnown: Boolean = true,
    // Reusable notes shown under the note field; onSaveNotePreset stores a new one.
    savedNotes: List<String> = emptyList(),
    onSaveNotePreset: ((String) -> Unit)? = null,
    canDiscount: Boolean = true,
    // Without price-edit permission the price row is hidden.
    canEditPrice: Boolean = true,
    maxWidth: androidx.compose.ui.unit.Dp? = null,
    uiScale: Float = 1f,
) {
    // Every fresh composition of the modal opens on the menu.
    val stepState = remember { mutableStateOf(CartItemStep.MENU) }
    var step by stepState
    // The lambda is remembered once, so requestMenu can be remembered without keys.
    val toMenu = remember { { step = CartItemStep.MENU } }
    // Whether the note screen has unsaved edits vs the line's saved note (drives the leave
    // confirmation).
    val noteEditedState = remember { mutableStateOf(false) }
    var noteEdited by noteEditedState
    // Discard-changes confirm gate for leaving an edited note. Holds the deferred leave action
    // (close-modal or back-to-menu).
    var pendingLeave by remember { mutableStateOf<(() -> Unit)?>(null) }

    // Leaving the note editor with typed-but-unsaved text asks first; otherwise the action runs
    // immediately (saved note, or not on the note step).
    fun leaveAsking(reason: String, onLeave: () -> Unit) {
        // Only the NOTE step with edited text asks. Every other step, and an unchanged note,
        // leaves at once.
        if (step == CartItemStep.NOTE && noteEdited) {
            FileLogger.i(TAG, "[note] $reason with an unsaved note — asking „Odbaciti izmjene?“")
            // Storing the action shows DiscardChangesDialog. The action runs only from onDiscard,
            // and onStay drops it.
            pendingLeave = onLeave
        } else {
            onLeave()
        }
    }

    // Wraps an apply-handler so it persists the edit and then closes the modal.
    fun <T> thenClose(apply: (T) -> Unit): (T) -> Unit = { value ->
        apply(value)
        onDismiss()
    }

    // The remembered lambdas still see the current step and noteEdited, because they read through
    // the remembered state holders. Keying on onDismiss picks up a new dismiss callback.
    val requestClose = remember(onDismiss) { { leaveAsking("close") { onDismiss() } } }
    val requestMenu = remember { { leaveAsking("back") { toMenu() } } }

    // Dismissal goes through requestClose rather than onDismiss, so closing from the note step is
    // confirmed as well.
    ScrimDialog(requestClose, true, true) {
        // Back always first steps back to the menu (never closes directly from a sub-screen),
        // asking first when the note was edited.
        BackHandler(enabled = step != CartItemStep.MENU, onBack = requestMenu)
        // Confirm before discarding a typed-but-unsaved note (for back and close).
        pendingLeave?.let { action ->
            DiscardChangesDialog(
                onKeepEditing = remember { { pendingLeave = null } },
                onDiscard = remember(action) {
                    {
                        // pendingLeave is cleared before the action runs, so the confirm dialog
                        // goes away whether the action closes the modal or only returns to the
                        // menu.
                        pendingLeave = null
                        action()
                    }
                },
                sentence = NOTE_DISCARD_SENTENCE,
            )
        }
        DialogCard(maxWidth = maxWidth, uiScale = uiScale) {
            // Sub-screens get requestClose and requestMenu instead of raw callbacks, so their
            // exits also pass the unsaved-note check. The note step writes noteEdited.
            CartItemDetailAnimatedContent(
                step = stepState,
                uiScale = uiScale,
                cartItem = cartItem,
                requestClose = requestClose,
                requestMenu = requestMenu,
                onQuantityChange = onQuantityChange,
                onDiscountChange = onDiscountChange,
                onPriceChange = onPriceChange,
                onNoteChange = { onNoteChange(it.orEmpty()) },
                savedNotes = savedNotes,
                onSaveNotePreset = onSaveNotePreset ?: {},
                canDiscount = canDiscount,
                canEditPrice = canEditPrice,
                zeroVatGroups = zeroVatGroups,
                onDelete = onDelete,
                onDismiss = onDismiss,
                noteEdited = noteEditedState,
                onVatGroupChange = onVatGroupChange,
                ownVatRateKnown = ownVatRateKnown,
            )()
        }
    }
}

@Composable
internal fun CartItemMenu(
    item: CartItem,
    canDiscount: Boolean,
    canEditPrice: Boolean,
    canExempt: Boolean,
    exemptionLabel: String?,
    onStep: (CartItemStep) -> Unit,
    onDelete: () -> Unit,
    uiScale: Float,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp * uiScale),
        horizontalAlignment = Alignment.Start,
    ) {
        // The arguments are positional: icon, label, click handler (null disables the row), scale,
        // then the trailing value slot.
        MenuRow(
            AppIcons.number,
            androidx.compose.ui.res.stringResource(R.string.quantity),
            { onStep(CartItemStep.QUANTITY) },
            uiScale,
        ) {
            MenuValue(cartQuantity(item.quantity), uiScale)
        }
        // When canDiscount is off the row is hidden outright, not shown disabled.
        if (canDiscount) {
            MenuRow(
                AppIcons.discount,
                androidx.compose.ui.res.stringResource(R.string.discount_title),
                { onStep(CartItemStep.DISCOUNT) },
                uiScale,
            ) {
                // signum() is used because BigDecimal equality depends on scale (0.00 is not equal
                // to 0). Only a strictly positive discount gets the pill.
                if (item.discountPercent.signum() > 0) {
                    // Non-dark themes use the warning text colour for the pill content.
                    val (pillBg, pillContent) = iconChipColors(AtlasColors.warningLight, AtlasColors.warning)
                    ValuePill(
                        "${cartPercent(item.discountPercent)}%",
                        container = pillBg,
                        content = if (AtlasFormColors.isDark()) pillContent else AtlasColors.warningText,
                        uiScale = uiScale,
                    )
                } else {
                    // Muted "0%" so the untouched discount reads distinct from a real %
                    // (default weight, lighter color).
                    MenuValue("0%", uiScale, muted = true)
                }
            }
        }
        // Override the item's sell price; hidden when canEditPrice is off.
        if (canEditPrice) {
            MenuRow(
                AppIcons.euro,
                androidx.compose.ui.res.stringResource(R.string.price),
                { onStep(CartItemStep.PRICE) },
                uiScale,
            ) {
                MenuValue(
                    me.jalvavia.util.CurrencyFormatter
                        .format(item.unitPrice),
                    uiScale,
                )
            }
        }
        MenuRow(
            AppIcons.note,
            androidx.compose.ui.res.stringResource(R.string.note),
            { onStep(CartItemStep.NOTE) },
            uiScale,
        ) {
            // A whitespace-only note counts as empty, so no value is shown and the row cannot
            // stack.
            if (item.note.isNotBlank()) {
                Text(
                    text = item.note,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = (14 * uiScale).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The VAT exemption row is always shown; without canExempt it is not clickable. The
        // applied exemption shows as a value (like Discount's %).
        MenuRow(
            AppIcons.vatExempt,
            androidx.compose.ui.res.stringResource(R.string.vat_exemption),
            if (canExempt) ({ onStep(CartItemStep.VAT_EXEMPTION) }) else null,
            uiScale,
        ) {
            // A null label means no exemption is applied, and no value is shown.
            if (exemptionLabel != null) {
                // Dark themes lighten the success colour for the pill content.
                val (pillBg, pillContent) = iconChipColors(AtlasColors.successLight, AtlasColors.successDark)
                // In dark themes the content colour is successDark moved 60% toward white.
                ValuePill(
                    exemptionLabel,
                    container = pillBg,
                    content = if (AtlasFormColors.isDark()) lerp(AtlasColors.successDark, Color.White, 0.6f) else pillContent,
                    uiScale = uiScale,
                )
            }
        }
        DeleteRow(onDelete, uiScale)
    }
}

/** A menu list row: rounded card with a 24 dp icon, the label and its value, and a chevron when
 *  the row is clickable. */
@Composable
private fun MenuRow(
    icon: ImageVector,
    label: String,
    onClick: (() -> Unit)?,
    uiScale: Float,
    value: @Composable () -> Unit = {},
) {
    // Surface needs a non-null onClick, so a no-op stands in and enabled = false turns off clicks
    // and ripple.
    Surface(
        onClick = onClick ?: {},
        enabled = onClick != null,
        shape = RoundedCornerShape(12.dp * uiScale),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            // Minimum 64 dp row height with a 20 dp horizontal and 10 dp vertical inset.
            modifier =
                Modifier
                    .heightIn(min = 64.dp * uiScale)
                    .padding(horizontal = 20.dp * uiScale, vertical = 10.dp * uiScale),
        ) {
            // Icon, spacer and text sizes all scale with uiScale, so rows keep their proportions
            // at any scale.
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(24.dp * uiScale))
            Spacer(Modifier.width(16.dp * uiScale))
            LabelThenValue(
                // Gap between caption and value when they share a line.
                gap = 12.dp * uiScale,
                // No extra gap when the value is stacked below the caption.
                lineGap = 0.dp,
                modifier = Modifier.weight(1f),
                label = {
                    Text(
                        text = label,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = (17 * uiScale).sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                },
                value = value,
            )
            // The chevron marks a clickable row. Rows without onClick show none.
            if (onClick != null) {
                Spacer(Modifier.width(8.dp * uiScale))
                Icon(
                    AppIcons.chevronRight,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                    modifier = Modifier.size(20.dp * uiScale),
                )
            }
        }
    }
}

/** Lays the caption + value out in ONE row with [gap] between them, unless both can't get their
 *  natural width — then the value drops below the caption, [lineGap] apart. */
@Composable
private fun LabelThenValue(
    gap: Dp,
    lineGap: Dp,
    modifier: Modifier = Modifier,
    label: @Composable () -> Unit,
    value: @Composable () -> Unit,
) {
    val policy =
        remember(gap, lineGap) {
            // The policy is rebuilt only when gap or lineGap changes.
            MeasurePolicy { measurables, constraints ->
                val maxW = constraints.maxWidth
                val gapPx = gap.roundToPx()
                // Fit test from the children's natural widths, without measuring them.
                val labelNatural = measurables[0].maxIntrinsicWidth(constraints.maxHeight)
                // Intrinsic widths are taken at the row's max height, before any child is
                // measured, because a child may be measured only once per pass.
                val valueNatural = measurables[1].maxIntrinsicWidth(constraints.maxHeight)
                // Children get no minimum width/height.
                val loose = constraints.copy(minWidth = 0, minHeight = 0)
                // menuRowStacks returns false whenever the value's natural width is 0, so a row
                // with no value (a blank note, no exemption) never stacks. Example: label 200 px,
                // gap 12 px and value 100 px in a 300 px row give 312 > 300, so the row stacks.
                if (menuRowStacks(labelNatural, valueNatural, gapPx, maxW)) {
                    // Caption above, value below.
                    val labelPlaceable = measurables[0].measure(loose)
                    // When stacked, both children get the full row width. The caption may still
                    // ellipsize if it alone is too wide.
                    val valuePlaceable = measurables[1].measure(loose)
                    val lineGapPx = lineGap.roundToPx()
                    // The layout always takes the full row width, so the value can be
                    // right-aligned in the side-by-side case.
                    layout(maxW, labelPlaceable.height + lineGapPx + valuePlaceable.height) {
                        labelPlaceable.placeRelative(0, 0)
                        valuePlaceable.placeRelative(0, labelPlaceable.height + lineGapPx)
                    }
                } else {
                    // Value first at its natural width; the caption gets the remaining width and
                    // may ellipsize.
                    val valuePlaceable = measurables[1].measure(loose)
                    // The gap is reserved only when the value has width, so an empty value leaves
                    // the caption the whole row. Example: maxW 300, value 80 and gap 12 give the
                    // caption 208 px. coerceAtLeast(0) keeps the width valid when the value alone
                    // is wider than the row.
                    val labelMaxW = (maxW - valuePlaceable.width - (if (valuePlaceable.width > 0) gapPx else 0)).coerceAtLeast(0)
                    // The caption is measured after the value, so the value keeps its natural
                    // width and the caption's Text ellipsizes.
                    val labelPlaceable = measurables[0].measure(loose.copy(maxWidth = labelMaxW))
                    val rowH = maxOf(labelPlaceable.height, valuePlaceable.height)
                    layout(maxW, rowH) {
                        // Both children are centred vertically. Integer division rounds an odd
                        // leftover down.
                        labelPlaceable.placeRelative(0, (rowH - labelPlaceable.height) / 2)
                        // The value is pinned to the trailing edge. placeRelative mirrors it in
                        // right-to-left layouts.
                        valuePlaceable.placeRelative(maxW - valuePlaceable.width, (rowH - valuePlaceable.height) / 2)
                    }
                }
            }
        }
    // Child order is load-bearing: the policy reads measurables[0] as the caption and
    // measurables[1] as the value.
    Layout(
        content = {
            Box { label() }
            Box { value() }
        },
        modifier = modifier,
        measurePolicy = policy,
    )
}

// `muted` (the discount row's "0%") renders default weight + a lighter color. The value is one
// line that clips.
@Composable
private fun MenuValue(
    text: String,
    uiScale: Float,
    muted: Boolean = false,
) {
    // There is no ellipsis here, so a long value clips. The side-by-side layout gives the value
    // its natural width first.
    Text(
        text = text,
        color = if (muted) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
        fontSize = (17 * uiScale).sp,
        fontWeight = if (muted) FontWeight.Normal else FontWeight.SemiBold,
        maxLines = 1,
    )
}

/** A rounded (pill) chip with an optional leading [icon] — highlights a SET value on a MenuRow
 *  (an applied discount, a VAT exemption) so it reads as a badge, not plain text. */
@Composable
internal fun ValuePill(
    text: String,
    container: Color,
    content: Color,
    uiScale: Float,
    icon: ImageVector? = null,
) {
    // RoundedCornerShape(50) is 50 percent of the height, which gives fully round ends.
    Surface(shape = RoundedCornerShape(50), color = container, contentColor = content) {
        Row(
            // Padding scales with uiScale.
            modifier = Modifier.padding(horizontal = 12.dp * uiScale, vertical = 5.dp * uiScale),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp * uiScale),
        ) {
            // Icon sized to match the 14 sp text.
            if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp * uiScale))
            }
            Text(
                text = text,
                fontSize = (14 * uiScale).sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}

@Composable
private fun DeleteRow(
    onClick: () -> Unit,
    uiScale: Float,
) {
    // Hoisted interaction source so the destructive row can flip to solid red on press.
    val interactionSource = remember { MutableInteractionSource() }
    // Pressed state is read from the shared source, because Surface reports presses there.
    val isPressed by interactionSource.collectIsPressedAsState()
    val error = MaterialTheme.colorScheme.error
    // Resting: the error tint at 10%; pressed: solid error with white content.
    val rowBackground = if (isPressed) error else error.copy(alpha = 0.1f)
    // White on solid error keeps the pressed row readable. At rest the content uses the error
    // colour on a 10% tint.
    val rowContent = if (isPressed) Color.White else error
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp * uiScale),
        color = rowBackground,
        contentColor = rowContent,
        interactionSource = interactionSource,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Same height and inset as MenuRow.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.heightIn(min = 64.dp * uiScale).padding(horizontal = 20.dp * uiScale, vertical = 10.dp * uiScale),
        ) {
            Icon(AppIcons.delete, contentDescription = null, modifier = Modifier.size(24.dp * uiScale))
            Spacer(Modifier.width(16.dp * uiScale))
            Text(
                text = "Ukloni sa računa",
                fontSize = (17 * uiScale).sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/** True when the value can't sit beside the label (label + gap + value wider than the row). */
fun menuRowStacks(labelPx: Int, valuePx: Int, gapPx: Int, availablePx: Int): Boolean =
    valuePx > 0 && labelPx + gapPx + valuePx > availablePx
