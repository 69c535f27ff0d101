package me.jalvavia.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icon chip for a payment method: the icon, its background and tint colors, and a label.
 */
data class PaymentMethodChip(
    val icon: ImageVector,
    val iconBgColor: Color,
    val iconColor: Color,
    val label: String,
)
