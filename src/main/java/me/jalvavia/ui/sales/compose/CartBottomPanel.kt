package me.jalvavia.ui.sales.compose

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import me.jalvavia.R
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.sync.SyncVatGroup
import me.jalvavia.data.model.table.TableModeContext
import me.jalvavia.ui.auth.compose.theme.AtlasColors
import me.jalvavia.ui.auth.compose.theme.themedSuccessButtonColors
import me.jalvavia.ui.common.atlasListGutter
import me.jalvavia.ui.common.atlasListWidth
import me.jalvavia.ui.common.isTabletScreen
import me.jalvavia.util.CurrencyFormatter
import java.math.BigDecimal

/**
 * Cart bottom panel: summary row, amount to pay, payment buttons and an
 * expandable list of cart items.
 *
 * @param uiScale Scale factor from settings to scale UI elements appropriately
 * @param fiscalTotal Total of fiscal-eligible items only — shown as the amount to pay
 *   and used for the direct payment.
 */
@Composable
fun CartBottomPanel(
    cart: List<CartItem>,
    isExpanded: Boolean,
    onToggleExpanded: () -> Unit,
    onRemoveItem: (CartItem) -> Unit,
    onGlobalDiscount: () -> Unit,
    globalDiscountPercent: Double,
    /** Subtotal before discount (all items) */
    subtotal: BigDecimal,
    /** After-discount total (all items) */
    total: BigDecimal,
    /** Fiscal-only total */
    fiscalTotal: BigDecimal = total,
    onPaymentWithMethod: (payments: List<InvoiceRequest.PaymentItem>) -> Unit,
    onShowPaymentDialog: () -> Unit,
    onItemClick: ((CartItem) -> Unit)? = null,
    /** Whether user has permission to view/apply discounts */
    canDiscount: Boolean = true,
    /** UI scale factor from settings */
    uiScale: Float = 1f,
    /** Whether order submission is in progress - prevents double-tap */
    isSubmitting: Boolean = false,
    /** Table context for table mode - enables send to kitchen button */
    tableMode: TableModeContext? = null,
    /** Whether the table has open orders - allows payment with an empty cart in table mode */
    hasOpenOrders: Boolean = false,
    /** True while the open-orders read is in flight; keeps payment disabled in table mode. */
    openOrdersReadInFlight: Boolean = false,
    /** Callback to send cart to kitchen (in table mode) */
    onSendOrder: () -> Unit = {},
    pendingNewSegment: Boolean = false,
    onNewSegment: () -> Unit = {},
    segmentsEnabled: Boolean = false,
    /** The cart's buyer. null = buyer strip hidden. */
    buyer: Contact? = null,
    /** Problem shown in the buyer strip; null = ready. */
    buyerProblem: String? = null,
    /** Unselect the cart's buyer. */
    onClearBuyer: () -> Unit = {},
    /** Open the buyer picker to edit the selection. */
    onEditBuyer: () -> Unit = {},
    /** Snapshot time of a restored parked cart, if any. */
    restoredCartAt: String? = null,
    /** Empties a restored cart. */
    onEmptyRestoredCart: () -> Unit = {},
    /** VAT groups used to resolve exemption names for cart items. */
    zeroVatGroups: List<SyncVatGroup> = emptyList(),
    modifier: Modifier = Modifier
) {
    // Discount applied to the subtotal (never negative)
    val discount = subtotal.subtract(total).max(BigDecimal.ZERO)

    // Payment needs items, or open orders in table mode; blocked while submitting
    // and, in table mode, while open orders are still loading.
    val canPay = (cart.isNotEmpty() || (tableMode != null && hasOpenOrders)) &&
        !isSubmitting && (tableMode == null || !openOrdersReadInFlight)

    // Scaled dimensions
    val buttonHeight = (48 * uiScale).dp
    // Every size here is its base dp times uiScale. For example, uiScale 1.25 gives a 60dp button
    // height and a 27.5dp icon.
    val iconSize = (22 * uiScale).dp
    val cartIconSize = (24 * uiScale).dp
    val discountIconSize = (18 * uiScale).dp
    val chevronSize = (24 * uiScale).dp
    val rowPaddingVertical = (12 * uiScale).dp
    val summaryPaddingVertical = (8 * uiScale).dp

    // Animated chevron rotation
    val chevronRotation by animateFloatAsState(
        targetValue = if (isExpanded) 180f else 0f,
        label = "chevron_rotation"
    )

    // The same opaque color is used for the panel and the bottom section, so the bottom section
    // fully hides the list content behind it.
    val backgroundColor = MaterialTheme.colorScheme.surface

    // Half-alpha surfaceVariant lets the item list area stand apart from the solid bottom section.
    val expandedBackground = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)

    val configuration = LocalConfiguration.current
    // Caps the expanded list at 95% of the screen height. For example, an 800dp screen gives
    // 760dp.
    val expandedHeight = (configuration.screenHeightDp * 0.95f).dp

    // Responsive layout for tablets
    val isTablet = isTabletScreen()

    // Measure bottom section height so the expanded list can leave room for it
    val density = LocalDensity.current
    // Starts at 0, so on the first frame the expanded list gets no bottom padding. The bottom
    // section's onGloballyPositioned callback then writes its real height here, and that state
    // change recomposes the list with the correct padding.
    var bottomSectionHeightPx by remember { mutableStateOf(0) }
    val bottomSectionHeight = with(density) { bottomSectionHeightPx.toDp() }

    // Can only expand if there are items
    val canExpand = cart.isNotEmpty()

    // Back is intercepted only while the list can actually be shown. If the cart empties while
    // isExpanded is still true, back is not consumed here, and the list is hidden because its
    // visibility also checks cart.isNotEmpty().
    BackHandler(enabled = isExpanded && canExpand, onBack = onToggleExpanded)

    // Top corners animate to square while the list is expanded and back to 16dp when collapsed or
    // when the cart is empty.
    val panelCorner by animateDpAsState(
        targetValue = if (isExpanded && canExpand) 0.dp else 16.dp,
        label = "cart_panel_corner"
    )

    // BoxWithConstraints supplies maxWidth for atlasListGutter. The bottom column and the item
    // list are stacked in this box, top-aligned and bottom-aligned.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = panelCorner, topEnd = panelCorner))
            .background(backgroundColor)
            // Swallow taps so they don't reach content behind the panel
            .pointerInput(Unit) { detectTapGestures(onTap = { }) }
    ) {
        // The gutter depends on the measured width, so the list header and items line up with the
        // list width on tablets.
        val listGutter = atlasListGutter(maxWidth, isTablet)

        // Always show payment buttons; expanded cart items sit above them
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .zIndex(1f)
                .background(backgroundColor)
                .onGloballyPositioned { coordinates ->
                    bottomSectionHeightPx = coordinates.size.height
                }
        ) {
            // Top divider
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))

            // Buyer strip, shown only when a buyer is set
            buyer?.let { b ->
                BuyerStrip(b, buyerProblem, onClearBuyer, onEditBuyer)
            }

            // Summary row - clickable to toggle expand/collapse
            Surface(
                onClick = { if (canExpand) onToggleExpanded() },
                modifier = Modifier.fillMaxWidth(),
                color = Color.Transparent,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .atlasListWidth(isTablet)
                        .padding(horizontal = 16.dp, vertical = rowPaddingVertical),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Default.ShoppingCart,
                            contentDescription = null,
                            modifier = Modifier.size(cartIconSize),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // This counts cart lines, not the sum of quantities. Three lines with
                        // quantity 2 each still show "3".
                        Text(
                            text = cart.size.toString(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // restoredCartAt is shown exactly as passed in, with no formatting applied
                        // here.
                        if (restoredCartAt != null) {
                            Text(
                                text = restoredCartAt,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Shows fiscalTotal, the same figure as the amount to pay, not the
                        // all-items total.
                        Text(
                            text = CurrencyFormatter.format(fiscalTotal),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The chevron only appears when the cart has items. It is an up arrow
                        // rotated to 180° when expanded, so it points down while the list is open.
                        if (canExpand) {
                            Icon(
                                Icons.Default.KeyboardArrowUp,
                                contentDescription = null,
                                modifier = Modifier.size(chevronSize).rotate(chevronRotation),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }

            // Divider between summary and amount
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))

            // The discount control sits on the left and the amount to pay on the right.
            // SpaceBetween keeps the amount right-aligned even when only the 1dp spacer is
            // present.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .atlasListWidth(isTablet)
                    .padding(horizontal = 16.dp, vertical = summaryPaddingVertical),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Discount button (only if user can discount)
                if (canDiscount) {
                    Surface(
                        onClick = onGlobalDiscount,
                        shape = MaterialTheme.shapes.small,
                        color = Color.Transparent,
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Default.Edit,
                                contentDescription = stringResource(R.string.sales_discount),
                                modifier = Modifier.size(discountIconSize),
                                tint = MaterialTheme.colorScheme.primary,
                            )
                            // The amount appears only when subtotal exceeds total, so with no
                            // discount only the edit icon is shown. For example, subtotal 100 and
                            // total 90 show "-10".
                            if (discount > BigDecimal.ZERO) {
                                Text(
                                    text = "-${CurrencyFormatter.format(discount)}",
                                    color = discountAmountColor(),
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            }
                        }
                    }
                } else {
                    // Invisible spacer to maintain layout when no discount button
                    Spacer(Modifier.width(1.dp))
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The string resource may end in a colon; removeSuffix strips one trailing ":"
                    // and leaves any other text unchanged.
                    Text(
                        text = stringResource(R.string.cart_for_payment).removeSuffix(":"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The amount to pay is fiscalTotal, not total, while the discount shown beside
                    // it comes from subtotal and total over all items. For example, subtotal 100,
                    // total 90 and fiscalTotal 60 show "-10" and a payment amount of 60.
                    Text(
                        text = CurrencyFormatter.format(fiscalTotal),
                        color = AtlasColors.success,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
            }

            // Holds the payment buttons and, in table mode, the send button below them, with a
            // fixed bottom gap of 16dp.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .atlasListWidth(isTablet)
                    .padding(horizontal = 16.dp)
                    .padding(top = 8.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Both payment buttons share canPay, so the dialog and the direct payment are
                // blocked under the same conditions.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Opens the payment dialog
                    OutlinedButton(
                        onClick = onShowPaymentDialog,
                        enabled = canPay,
                        modifier = Modifier.weight(1f).height(buttonHeight),
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(
                            2.dp,
                            if (canPay) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
                        ),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp),
                    ) {
                        // Icon-only button; it only calls onShowPaymentDialog, and the payment
                        // items are built elsewhere.
                        Icon(Icons.Default.MoreVert, contentDescription = "IZABERI NAČIN PLAĆANJA")
                    }
                    // Pays the fiscal total directly
                    Button(
                        onClick = { onPaymentWithMethod(listOf(InvoiceRequest.PaymentItem(PaymentMethod.CASH.apiValue, fiscalTotal))) },
                        enabled = canPay,
                        modifier = Modifier.weight(1f).height(buttonHeight),
                        shape = RoundedCornerShape(12.dp),
                        colors = themedSuccessButtonColors(),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                    ) {
                        // The direct payment sends a single cash PaymentItem whose amount is
                        // fiscalTotal. All other PaymentItem fields keep their defaults.
                        Icon(Icons.Default.Check, contentDescription = "GOTOVINA", modifier = Modifier.size(iconSize))
                    }
                }

                // Send to kitchen, full width below both buttons (table mode only)
                if (tableMode != null) {
                    // Send is gated only on a non-empty cart and isSubmitting. Unlike payment, it
                    // ignores hasOpenOrders and openOrdersReadInFlight.
                    Button(
                        onClick = onSendOrder,
                        enabled = cart.isNotEmpty() && !isSubmitting,
                        modifier = Modifier.fillMaxWidth().height(buttonHeight),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.tertiary,
                            contentColor = MaterialTheme.colorScheme.onTertiary,
                        ),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                    ) {
                        Icon(Icons.Default.Send, contentDescription = "ORDER", modifier = Modifier.size(iconSize))
                    }
                }
            }
        }

        // Cart items list — shown only when expanded: the lines by segment, the restored cart and
        // the "Novi segment" row, scrolling clear of the bottom section.
        AnimatedVisibility(
            visible = isExpanded && cart.isNotEmpty(),
            modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
            enter = expandVertically(expandFrom = Alignment.Bottom),
            exit = shrinkVertically(shrinkTowards = Alignment.Bottom)
        ) {
            CartBottomPanelAnimatedContent(
                expandedHeight, expandedBackground, bottomSectionHeight, listGutter, restoredCartAt, cart,
                pendingNewSegment, segmentsEnabled, onEmptyRestoredCart, isSubmitting, onItemClick ?: {}, uiScale,
                zeroVatGroups, onRemoveItem, onNewSegment, isExpanded, onToggleExpanded,
            )(this)
        }
    }
}

/**
 * Resolve a human exemption label for a cart item.
 *
 * @param code VatExemptionCode string from the cart item
 * @param vatGroupId Optional VAT group ID linking to a SyncVatGroup for the human name
 * @param groups Available VAT groups (needed to resolve the human name)
 * @return best available label (human name or raw code), or null if no exemption
 */
fun cartExemptionLabel(
    code: String?,
    vatGroupId: Int?,
    groups: List<SyncVatGroup>
): String? {
    // A null code yields null even when vatGroupId matches a group, so the badge then depends on
    // diplomatPrior alone.
    if (code == null) return null
    // If no group's id equals vatGroupId, or exemptionName gives null for the matching group, the
    // raw code is returned instead.
    return groups.firstOrNull { it.id == vatGroupId }?.let { exemptionName(it) } ?: code
}

/**
 * Individual cart item row
 */
@Composable
internal fun CartItemRow(
    cartItem: CartItem,
    onRemove: () -> Unit,
    onClick: (() -> Unit)? = null,
    /** UI scale factor from settings to scale UI elements appropriately */
    uiScale: Float = 1f,
    /** Optional vat groups used to resolve human-readable exemption names. */
    zeroVatGroups: List<SyncVatGroup> = emptyList(),
    modifier: Modifier = Modifier,
) {
    // Scaled dimensions
    val cardPaddingH = (12 * uiScale).dp
    // Card padding scales with uiScale. For example, 1.5 gives 18dp horizontal and 15dp vertical
    // padding.
    val cardPaddingV = (10 * uiScale).dp
    val deleteButtonSize = (32 * uiScale).dp
    val deleteIconSize = (20 * uiScale).dp
    val discountBadgePaddingH = (6 * uiScale).dp
    val discountBadgePaddingV = (2 * uiScale).dp

    // Badge colors depend on whether the surface is dark
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val discountBadgeBg = if (isDark) AtlasColors.warning.copy(alpha = 0.22f) else AtlasColors.warningLight
    val discountBadgeText = if (isDark) AtlasColors.warningDark else AtlasColors.warningText
    val exemptBg = if (isDark) AtlasColors.success.copy(alpha = 0.22f) else AtlasColors.successLight
    val exemptText = if (isDark) Color(0xFF86EFAC) else AtlasColors.successDark

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape((8 * uiScale).dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 0.dp,
        ),
    ) {
        // clickable is applied before padding, so the whole row, padding included, is the tap
        // target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = cardPaddingH, vertical = cardPaddingV),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Product name with quantity
            Column(modifier = Modifier.weight(1f)) {
                // The name text takes weight(1f) and ellipsizes at one line, so the unit price in
                // parentheses always keeps its full width.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Quantity x Product name
                    Text(
                        text = "${cartLineQuantity(cartItem.quantity, cartItem.unitCode())} x ${cartItem.product.name}",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = if (uiScale >= 1.2f) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )

                    // Unit price in parens (before discount)
                    Spacer(Modifier.width((4 * uiScale).dp))
                    // This is the price per unit before any line discount, formatted together with
                    // the item's unit code.
                    val unitPriceText = cartLineUnitPrice(
                        CurrencyFormatter.format(cartItem.unitPrice), cartItem.unitCode(),
                    )
                    Text(
                        text = "($unitPriceText)",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = if (uiScale >= 1.2f) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
                    )
                }

                // Discount indicators
                if (cartItem.hasDiscount()) {
                    Row(
                        modifier = Modifier.padding(top = (4 * uiScale).dp),
                        horizontalArrangement = Arrangement.spacedBy((8 * uiScale).dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Percent badge colors follow the dark/light choice made above.
                        Surface(
                            shape = RoundedCornerShape((4 * uiScale).dp),
                            color = discountBadgeBg,
                        ) {
                            Text(
                                text = "${cartItem.discountPercent.toBigInteger()}%",
                                modifier = Modifier.padding(horizontal = discountBadgePaddingH, vertical = discountBadgePaddingV),
                                color = discountBadgeText,
                                style = if (uiScale >= 1.2f) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelSmall,
                            )
                        }
                        val discountAmount = cartItem.discountAmount
                        // The percent badge shows whenever hasDiscount() is true, but the amount
                        // text needs a positive discountAmount as well.
                        if (discountAmount > BigDecimal.ZERO) {
                            Text(
                                text = "-${CurrencyFormatter.format(discountAmount)}",
                                color = discountAmountColor(),
                                style = if (uiScale >= 1.2f) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }

                // Note
                if (cartItem.note.isNotBlank()) {
                    Surface(
                        modifier = Modifier.padding(top = (4 * uiScale).dp),
                        shape = RoundedCornerShape((4 * uiScale).dp),
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                    ) {
                        Text(
                            text = cartItem.note,
                            modifier = Modifier.padding(horizontal = (6 * uiScale).dp, vertical = (2 * uiScale).dp),
                            color = MaterialTheme.colorScheme.primary,
                            style = if (uiScale >= 1.2f) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelSmall,
                        )
                    }
                }

                // VAT exemption badge
                // Resolve human exemption name from the VAT groups; fall back to the
                // raw code; if neither is available but the item has a diplomat prior,
                // show the standard "0% · čl. 25" marker.
                val exemptionLabel = cartExemptionLabel(
                    code = cartItem.vatExemptionCode,
                    vatGroupId = cartItem.vatGroupId,
                    groups = zeroVatGroups
                )
                // diplomatPrior is consulted only when no exemption label was resolved. This
                // happens only when vatExemptionCode is null.
                val badgeLabel = exemptionLabel ?: if (cartItem.diplomatPrior != null) "0% · čl. 25" else null
                if (badgeLabel != null) {
                    // The exemption badge uses green tints, set apart from the warning-colored
                    // discount badge.
                    Surface(
                        modifier = Modifier.padding(top = (4 * uiScale).dp),
                        shape = RoundedCornerShape((4 * uiScale).dp),
                        color = exemptBg,
                    ) {
                        Text(
                            text = badgeLabel,
                            modifier = Modifier.padding(horizontal = (8 * uiScale).dp, vertical = (2 * uiScale).dp),
                            color = exemptText,
                            style = if (uiScale >= 1.2f) MaterialTheme.typography.labelLarge else MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }

            // Line total and delete button
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy((8 * uiScale).dp),
            ) {
                // The line total is cartItem.total, shown after the unit price and discount
                // badges. Removal goes through onRemove, so the row itself never changes the cart.
                Text(
                    text = CurrencyFormatter.format(cartItem.total),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = if (uiScale >= 1.2f) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium,
                )
                IconButton(
                    onClick = onRemove,
                    modifier = Modifier.size(deleteButtonSize),
                ) {
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = null,
                        modifier = Modifier.size(deleteIconSize),
                        tint = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
    }
}
