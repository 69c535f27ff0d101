package me.jalvavia.ui.invoices

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasDropdownMenu
import me.jalvavia.ui.common.PickerField
import me.jalvavia.ui.common.paymentMethodIcon
import me.jalvavia.util.PaymentMethodLabels

/**
 * Payment-method filter field that opens an [AtlasDropdownMenu] as wide as the field's
 * measured width; the menu height is capped relative to the screen height.
 */
@Composable
private fun PaymentMethodFilterField(selected: String?, onSelect: (String?) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    // Stays 0 until the first layout pass, so the menu's width is only right once the field has
    // been measured.
    var fieldWidthPx by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    val scheme = MaterialTheme.colorScheme
    // The menu is placed inside this Box so that it opens from the field's top start, 4 dp below.
    Box(
        Modifier.fillMaxWidth().onSizeChanged { size -> fieldWidthPx = size.width },
        contentAlignment = Alignment.TopStart,
    ) {
        val shown = selected
        // With no selection there is no leading icon or tint, and the field shows its placeholder.
        val shownStyle = shown?.let { paymentMethodIcon(it) }
        PickerField(
            title = shown?.let { PaymentMethodLabels.forInvoiceScreens(it) },
            placeholder = "Svi načini",
            onClick = { expanded.value = true },
            icon = AppIcons.expandMore,
            leadingIcon = shownStyle?.icon,
            tint = shownStyle?.tint,
        )

        // Width follows the measured field width, converted from px to dp. Height is capped at the
        // screen height minus 160 dp, but never below 200 dp. An 800 dp screen gives 640 dp; a 300
        // dp screen gives 140, which is raised to 200.
        AtlasDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.width(with(density) { fieldWidthPx.toDp() }).heightIn(
                max = (LocalConfiguration.current.screenHeightDp - 160).coerceAtLeast(200).dp,
            ),
            offset = DpOffset(x = 0.dp, y = 4.dp),
        ) {
            // A null entry stands for "all payment methods".
            (listOf(null) + INVOICE_FILTER_METHODS).forEach { methodCode ->
                val isSelected = methodCode == selected
                // A null selection equals the null entry, so "Svi načini" is marked selected and
                // checked when no filter is set.
                DropdownMenuItem(
                    text = {
                        Text(
                            methodCode?.let { PaymentMethodLabels.forInvoiceScreens(it) } ?: "Svi načini",
                            fontWeight = if (isSelected) FontWeight.SemiBold else null,
                        )
                    },
                    onClick = { onSelect(methodCode); expanded.value = false },
                    modifier = Modifier.semantics { this.selected = isSelected },
                    leadingIcon = {
                        if (methodCode != null) {
                            val style = paymentMethodIcon(methodCode)
                            Icon(style.icon, null, tint = style.tint)
                        }
                    },
                    trailingIcon = if (isSelected) {
                        { Icon(AppIcons.check, null, tint = scheme.primary) }
                    } else null,
                )
            }
        }
    }
}
