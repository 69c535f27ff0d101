/*
 * Renders one leg of a split payment as a card, with a read-only dropdown that picks the payment
 * method and an amount field beside optional remove and fill-remaining buttons. The card stores no
 * payment data of its own. Method picks and filtered amount text go up through onMethodChange and
 * onAmountChange, and the parent sends the updated entry back in. Local state covers only whether
 * the menu is open, whether the amount field has focus, the measured trigger width, and the
 * TextFieldValue being edited. Focus changes switch which text splitAmountShown returns and are
 * also reported to the parent.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.PaymentMethod

/**
 * Passing null for onRemove or onFillRemaining hides that button entirely. The accent default is
 * read from the theme at the call site.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SplitPaymentEntryCard(
    entry: SplitPaymentEntry,
    availableMethods: List<PaymentMethod>,
    onMethodChange: (PaymentMethod) -> Unit,
    onAmountChange: (String) -> Unit,
    onRemove: (() -> Unit)?,
    onFillRemaining: (() -> Unit)?,
    fillRemainingEnabled: Boolean = true,
    accent: Color = MaterialTheme.colorScheme.primary,
    modifier: Modifier = Modifier,
    // Formatira prikazani iznos dok polje nema fokus.
    formatIdleAmount: Boolean = false,
    // Notifikuje parent-a kad amount field dobije/izgubi fokus. Default no-op.
    onAmountFocusChanged: (Boolean) -> Unit = {},
) {
    // Drives both the menu and the trailing arrow icon. It is reset to false on dismiss and after
    // a pick, so the menu always closes once a method is chosen.
    var methodExpanded by remember { mutableStateOf(false) }
    // Praćenje fokusa amount polja.
    var amountFocused by remember { mutableStateOf(false) }

    // fillMaxWidth is chained onto the caller's modifier, so the card spans the full width
    // whatever modifier is passed.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        shape = MaterialTheme.shapes.medium,
    ) {
        // Dva reda: method dropdown + remove X (red 1), amount + fill dugme (red 2).
        // Amount dominira sa weight(1f), dugmad ostaju fiksne širine.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = SPLIT_LEG_PADDING_H, vertical = SPLIT_LEG_PADDING_V),
            verticalArrangement = Arrangement.spacedBy(SPLIT_LEG_ROW_GAP),
        ) {
            // Red 1: method dropdown (fill) + X dugme za uklanjanje
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Širina trigger polja — preuzima je meni da se poklope.
                var menuWidthPx by remember { mutableIntStateOf(0) }
                // Captured outside the menu lambda so menuWidthPx can be converted to dp inside
                // it. menuWidthPx stays 0 until the trigger has been measured once.
                val density = LocalDensity.current
                // weight(1f) gives the dropdown all the row width left after the optional X
                // button.
                ExposedDropdownMenuBox(
                    expanded = methodExpanded,
                    onExpandedChange = { methodExpanded = it },
                    modifier = Modifier.weight(1f),
                ) {
                    // Read-only with a no-op onValueChange, so the only interaction is opening the
                    // menu through menuAnchor. onSizeChanged records the pixel width on every
                    // layout so the menu items can match it.
                    OutlinedTextField(
                        value = PaymentMethodLabels.displayText(
                            entry.method,
                            PaymentMethodLabels.provider.awaitStrings(),
                        ),
                        onValueChange = {},
                        readOnly = true,
                        label = null,
                        singleLine = true,
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = methodExpanded)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .menuAnchor()
                            .onSizeChanged { menuWidthPx = it.width },
                        textStyle = MaterialTheme.typography.titleMedium,
                    )
                    // menuWidthDp is computed from the last measured trigger width. For example,
                    // 720 px at density 2.0 gives 360.dp for each item.
                    ExposedDropdownMenu(
                        expanded = methodExpanded,
                        onDismissRequest = { methodExpanded = false },
                    ) {
                        // Svaka opcija u sopstvenom Box-u, tekst centriran.
                        // menuWidthPx capuje menu na širinu trigger-a.
                        val menuWidthDp = with(density) { menuWidthPx.toDp() }
                        // Items appear in the order of availableMethods. An empty list opens a
                        // menu with no options.
                        availableMethods.forEach { method ->
                            DropdownMenuItem(
                                modifier = Modifier.then(
                                    if (menuWidthDp > 0.dp) {
                                        // The width is set per item rather than on the menu, so
                                        // each row matches the trigger. While the width is still
                                        // 0.dp, items keep their default width.
                                        Modifier.width(menuWidthDp)
                                    } else Modifier,
                                ),
                                text = {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(48.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // Each option's label is built from the method and the
                                        // provider's strings. It is drawn in accent when it equals
                                        // the current entry.method (by ==), otherwise in
                                        // Color.Unspecified, which inherits the default color.
                                        Text(
                                            text = paymentMethodDisplayText(
                                                method,
                                                PaymentMethodLabels.provider.awaitStrings(),
                                            ),
                                            color = if (method == entry.method) accent else Color.Unspecified,
                                            style = MaterialTheme.typography.titleMedium,
                                        )
                                    }
                                },
                                onClick = {
                                    onMethodChange(method)
                                    methodExpanded = false
                                },
                            )
                        }
                    }
                }

                // Remove (X) dugme u redu 1.
                if (onRemove != null) {
                    // onRemove is passed straight through as the click handler. The card removes
                    // nothing itself; the parent must drop the entry.
                    IconButton(onClick = onRemove) {
                        // The content description gives screen readers a label for the icon-only
                        // button.
                        Icon(Icons.Default.Close, contentDescription = "Ukloni način plaćanja")
                    }
                }
            }

            // Red 2: amount polje (dominira širinom) + fill dugme (compact).
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Prikazani tekst dolazi iz splitAmountShown; vrednost u entry-ju
                // se ne menja prikazom.
                val shown = splitAmountShown(entry.amount, amountFocused, formatIdleAmount)
                // There are no remember keys, so this TextFieldValue is created once, with the
                // caret at the end of the initial shown text. After that it is only replaced
                // through onValueChange and the SideEffect below.
                val amountFieldValue = remember {
                    mutableStateOf(
                        TextFieldValue(shown, selection = TextRange(shown.length)),
                    )
                }
                // Recomputed on every recomposition from the remembered value and the current
                // shown text. This lets changes to entry.amount, or a focus-driven format switch,
                // reach the field without resetting the state the field holds.
                val fieldValue = splitAmountFieldValue(amountFieldValue.value, shown)
                // Writes the combined value back only after composition succeeds, rather than
                // writing state during composition. The next recomposition then starts from what
                // was actually displayed.
                SideEffect {
                    amountFieldValue.value = fieldValue
                }
                // The raw TextFieldValue, including the typed cursor and selection, is kept
                // locally. Only the filtered text goes up, so entry.amount can differ from the raw
                // text until shown catches up.
                SplitAmountField(
                    value = fieldValue,
                    onValueChange = { new ->
                        amountFieldValue.value = new
                        onAmountChange(new.text.filterDecimalAmount())
                    },
                    modifier = Modifier
                        .weight(1f)
                        .onFocusChanged { state ->
                            amountFocused = state.isFocused
                            // Updating amountFocused recomputes shown on the next composition, so
                            // when formatIdleAmount is true the text changes form as the field
                            // gains or loses focus. The parent receives the same flag.
                            onAmountFocusChanged(state.isFocused)
                        },
                    label = "Iznos",
                    placeholder = "0,00",
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Done,
                    ),
                    suffix = { Text("€") },
                )

                // A null callback hides the button, while fillRemainingEnabled only disables it.
                if (onFillRemaining != null) {
                    // When fillRemainingEnabled flips, the key discards the button and builds a
                    // new one, so no remembered state inside the button carries across the toggle.
                    key(fillRemainingEnabled) {
                        // The 48.dp height matches the height of the menu option boxes. The click
                        // is forwarded unchanged, so the parent decides what amount "Ostatak"
                        // fills in.
                        FilledTonalButton(
                            onClick = onFillRemaining,
                            modifier = Modifier.height(48.dp),
                            enabled = fillRemainingEnabled,
                            shape = MaterialTheme.shapes.medium,
                            contentPadding = PaddingValues(horizontal = 12.dp),
                        ) {
                            // maxLines = 1 keeps the label on one line while the weighted amount
                            // field takes the rest of the row.
                            Text(
                                text = "Ostatak",
                                style = MaterialTheme.typography.labelLarge,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}
