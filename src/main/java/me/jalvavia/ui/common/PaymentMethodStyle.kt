package me.jalvavia.ui.common

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.ui.auth.compose.theme.AtlasColors
import me.jalvavia.ui.auth.compose.theme.iconChipColors

// Virman (account transfer) payment glyph and tint.
val VIRMAN_GLYPH: Lucide = Lucide.ArrowLeftRight
val VIRMAN_TINT: Color = AtlasColors.indigo

// Cash glyph tint used in the light theme in place of the chip's icon colour.
val GOTOVINA_LIGHT_ICON: Color = WebTone.GREEN.c600

// Look for split (mixed) payments.
val MIXED_LOOK = PaymentLook(Lucide.ArrowDownUp, AtlasColors.warning, AtlasColors.warningLight)

// Map a (nullable) payment type API string to its look. The type strings are matched
// ignoring case, surrounding whitespace and '_' vs '-'; null/blank/unknown types fall
// to a neutral look.
fun paymentTypeLook(apiType: String?): PaymentLook = when (
    apiType?.trim()?.uppercase()?.replace('_', '-')
) {
    // cash; the one look that gets a light-theme icon override
    "BANKNOTE" -> PaymentLook(
        Lucide.Banknote, AtlasColors.success, AtlasColors.successLight,
        GOTOVINA_LIGHT_ICON,
    )

    // account transfer (Virman)
    "ACCOUNT" -> PaymentLook(VIRMAN_GLYPH, VIRMAN_TINT, AtlasColors.indigoLight)
    "SVOUCHER" -> PaymentLook(Lucide.Ticket, AtlasColors.pink, AtlasColors.pinkLight)

    // card
    "CARD" -> PaymentLook(Lucide.CreditCard, AtlasColors.blue, AtlasColors.blueLight)
    "ORDER" -> PaymentLook(Lucide.ClipboardList)
    "OTHER" -> PaymentLook(Lucide.Wallet, AtlasColors.purple, AtlasColors.purpleLight)
    "OTHER-CASH" -> PaymentLook(Lucide.ReceiptEuro)
    "FACTORING" -> PaymentLook(Lucide.Landmark, AtlasColors.emerald, AtlasColors.emeraldLight)
    "BUSINESSCARD" -> PaymentLook(Lucide.Briefcase, AtlasColors.cyan, AtlasColors.cyanLight)
    "COMPANY" -> PaymentLook(Lucide.Building2, AtlasColors.violet, AtlasColors.violetLight)

    // null / blank / unrecognized — neutral look on the surface-variant colours
    else -> PaymentLook(Lucide.BadgeEuro)
}

// Picker-tile look: the shared [paymentTypeLook] with SPLIT overridden to the
// mixed look. Resolved by PaymentMethod (not apiType) because only SPLIT carries that look.
fun pickerLook(method: PaymentMethod): PaymentLook =
    if (method == PaymentMethod.SPLIT) MIXED_LOOK else paymentTypeLook(method.apiValue)

// Chip glyph, colours and label for a payment method in the pickers.
@Composable fun paymentMethodChip(method: PaymentMethod): PaymentMethodChip {
    // SPLIT is resolved to MIXED_LOOK here, before any apiType lookup.
    val look = pickerLook(method)
    // The second colour is the glyph tint, here used as the chip border.
    val (bg, border) = look.lookColors()
    return PaymentMethodChip(look.glyph.icon, bg, border, method.displayName)
}

// Glyph and tint for a payment type API string.
@Composable fun paymentMethodIcon(apiType: String?): PaymentMethodIconStyle =
    paymentTypeLook(apiType).let { PaymentMethodIconStyle(it.glyph.icon, it.lookColors().second) }

// Glyph and tint for a split (mixed) payment.
@Composable fun mixedPaymentIcon(): PaymentMethodIconStyle = MIXED_LOOK.let {
    // Only the tint is kept; the chip fill is dropped.
    PaymentMethodIconStyle(it.glyph.icon, it.lookColors().second)
}

// Resolve a PaymentLook's chip fill + glyph tint for the current theme.
//   • Looks without an accent use the surface-variant colours.
//   • [PaymentLook.lightIcon] replaces the glyph tint (same chip fill), only in the light theme.
@Composable private fun PaymentLook.lookColors(): Pair<Color, Color> {
    // Looks built with no accent, such as ORDER, OTHER-CASH and the fallback, return the
    // surface-variant pair without going through iconChipColors.
    val a = accent ?: return MaterialTheme.colorScheme.surfaceVariant to
        MaterialTheme.colorScheme.onSurfaceVariant
    // Without a chipBg the fill is the accent at 15% alpha, so an opaque accent gives a fill with
    // alpha 0.15.
    val (bg, icon) = iconChipColors(chipBg ?: a.copy(alpha = 0.15f), a)
    // Only the tint is swapped, and only outside the dark theme; BANKNOTE is the only look in
    // paymentTypeLook that sets lightIcon.
    return bg to (if (lightIcon != null && !AtlasFormColors.isDark()) lightIcon else icon)
}
