/*
 * Provides the amount field and payment-method helpers for a split-payment dialog.
 * SplitAmountField draws a BasicTextField inside the outlined text-field decoration and container,
 * and one remembered interaction source ties focus to the border color. getAvailableMethods builds
 * on getAllowedSplitPaymentMethods so each split entry can pick any selectable method except SPLIT
 * and except methods other entries already use. The label, icon and color helpers resolve a
 * method's display data from PaymentMethod and paymentMethodChip.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.paymentMethodChip

/**
 * Single-line amount input: a [BasicTextField] drawn with the outlined
 * text field decoration, a placeholder and a trailing slot. Pressing Done
 * clears focus.
 */
@Composable
private fun SplitAmountField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier,
    accessibilityLabel: String,
    placeholder: String,
    keyboardOptions: KeyboardOptions,
    trailing: @Composable () -> Unit
) {
    // Every container color is the surface color, so the field's background is the same in every
    // state and only the border changes.
    val colorScheme = MaterialTheme.colorScheme
    // The same remembered source is passed to BasicTextField, DecorationBox and Container, so
    // focus on the input drives the border color; a new source on each recomposition would lose
    // that state.
    val interactionSource = remember { MutableInteractionSource() }
    // Read here during composition because the onDone lambda runs later, outside composition,
    // where CompositionLocals cannot be read.
    val focusManager = LocalFocusManager.current
    val colors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = colorScheme.surface,
        unfocusedContainerColor = colorScheme.surface,
        disabledContainerColor = colorScheme.surface,
        errorContainerColor = colorScheme.surface,
        focusedBorderColor = colorScheme.primary,
        unfocusedBorderColor = AtlasFormColors.fieldBorder,
        disabledBorderColor = AtlasFormColors.fieldBorder,
        errorBorderColor = colorScheme.error,
        focusedPlaceholderColor = AtlasFormColors.placeholder,
        unfocusedPlaceholderColor = AtlasFormColors.placeholder
    )
    // The input text and the placeholder both use this style, so the placeholder sits where typed
    // text will appear.
    val textStyle = MaterialTheme.typography.bodyLarge.copy(color = colorScheme.onSurface)

    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = KeyboardActions(
            onDone = {
                defaultKeyboardAction(ImeAction.Done)
                focusManager.clearFocus()
            }
        ),
        singleLine = true,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(colorScheme.primary),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.semantics { contentDescription = accessibilityLabel },
                propagateMinConstraints = true
            ) {
                // The decoration gets value.text to decide whether the field is empty and the
                // placeholder shows. Its singleLine and visual transformation match the
                // BasicTextField. The surrounding Box propagates the 48dp minimum height down to
                // it.
                OutlinedTextFieldDefaults.DecorationBox(
                    value = value.text,
                    innerTextField = innerTextField,
                    enabled = true,
                    singleLine = true,
                    visualTransformation = VisualTransformation.None,
                    interactionSource = interactionSource,
                    isError = false,
                    placeholder = {
                        Text(
                            text = placeholder,
                            style = textStyle,
                            color = AtlasFormColors.placeholder,
                            maxLines = 1
                        )
                    },
                    trailingIcon = trailing,
                    colors = colors,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
                    container = {
                        OutlinedTextFieldDefaults.Container(
                            enabled = true,
                            isError = false,
                            interactionSource = interactionSource,
                            colors = colors
                        )
                    }
                )
            }
        }
    )
}

/**
 * Keeps the order of selectablePaymentMethods and drops only SPLIT, so a split entry can never be
 * another split.
 */
fun getAllowedSplitPaymentMethods(hasCustomer: Boolean): List<PaymentMethod> =
    PaymentMethod.selectablePaymentMethods.filter { method ->
        method != PaymentMethod.SPLIT
    }

/**
 * True when at least one entry's method requires a customer; an empty list gives false.
 */
private fun splitRequiresCustomer(entries: List<SplitPaymentEntry>): Boolean =
    entries.any { entry -> entry.method.requiresCustomer }

/**
 * Builds the method choices for one entry's picker so that no method is used by two entries;
 * currentIndex must be a valid index into entries.
 */
internal fun getAvailableMethods(
    entries: List<SplitPaymentEntry>,
    currentIndex: Int,
    hasCustomer: Boolean
): List<PaymentMethod> {
    val allowed = getAllowedSplitPaymentMethods(hasCustomer)
    // takeIf yields null at currentIndex, so mapIndexedNotNull leaves out the current entry's own
    // method and collects only the others.
    val otherMethods = entries
        .mapIndexedNotNull { entryIndex, entry -> entry.method.takeIf { entryIndex != currentIndex } }
    // Example: entries using methods A and B with currentIndex 1 give otherMethods [A]; A is
    // removed and B stays, so the current choice remains selectable.
    return allowed.filter { method ->
        method !in otherMethods || method == entries[currentIndex].method
    }
}

internal fun getPaymentMethodLabel(method: PaymentMethod): String {
    return method.displayName
}

@Composable
internal fun getPaymentMethodIcon(method: PaymentMethod): ImageVector {
    // The icon comes from the chip data for the method.
    return paymentMethodChip(method).icon
}

@Composable
internal fun getPaymentMethodColor(method: PaymentMethod): Color {
    // Taken from the same paymentMethodChip lookup as the icon, so a method's icon and its color
    // always come from one chip entry.
    return paymentMethodChip(method).iconColor
}
