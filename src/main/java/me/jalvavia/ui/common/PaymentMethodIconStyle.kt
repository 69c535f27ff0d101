package me.jalvavia.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icon and tint for a payment method.
 */
data class PaymentMethodIconStyle(
    val icon: ImageVector,
    val tint: Color,
)
