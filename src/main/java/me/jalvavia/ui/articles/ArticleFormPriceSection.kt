/*
 * Renders the price inputs of the article form. A primary row holds the gross and net price fields
 * with a transfer icon between them, and, for the WEB_ROW grid, the VAT field and its error as a
 * third column. Below it, the remaining price lists are laid out two per row, padded with spacers
 * so their columns match the primary row. Values and errors are read from the shared form state.
 * Each edit goes to a handler built from the view model, and every field uses the same Done
 * keyboard actions.
 */
package me.jalvavia.ui.articles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.relocation.BringIntoViewRequester

import me.jalvavia.data.model.article.PriceListResponse
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.FieldLabel
import me.jalvavia.ui.common.LabeledTextField
import me.jalvavia.ui.common.fieldErrorText

/**
 * When response is null, the primary row is not drawn. When others is empty, the divider and extra
 * rows are skipped. When locked is true, every field is disabled and the gross field loses its
 * required mark.
 */
@Composable
internal fun PriceSection(
    response: PriceListResponse?,
    grid: ArticlePriceGrid,
    vatRow: @Composable () -> Unit,
    others: List<PriceListResponse>,
    locked: Boolean,
    priceView: BringIntoViewRequester,
    priceFocus: FocusRequester,
    doneSaves: KeyboardActions,
    uiState: State<ArticleFormUiState>,
    viewModel: ArticleFormViewModel,
    vatField: @Composable (Modifier) -> Unit,
) {
    // Reading the state through the delegate makes this composable recompose whenever uiState
    // changes, so prices and errors stay current.
    val state by uiState
    // Primary row: gross ↔ net with a transfer column between them.
    // WEB_ROW also places the VAT field at the end of this row.
    if (response != null) {
        Row(verticalAlignment = Alignment.Top) {
            // The gross price is looked up by the primary list's id, and orEmpty shows a blank
            // field when no entry exists. The bring-into-view requester and focus requester let
            // the caller scroll to this field and focus it.
            LabeledTextField(
                label = "Cijena sa PDV",
                value = state.prices[response.id].orEmpty(),
                onValueChange = onPriceChange(viewModel, response),
                modifier = Modifier
                    .weight(1f)
                    .bringIntoViewRequester(priceView),
                required = !locked,
                placeholder = "0,00",
                error = state.priceError,
                enabled = !locked,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = doneSaves,
                suffix = { Text("€") },
                fieldModifier = Modifier.focusRequester(priceFocus),
            )
            // This fixed 30 dp column is mirrored by the 30 dp spacers in the other-list rows,
            // which keeps the second field of each pair under the net price field.
            Column(
                Modifier.width(30.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Invisible label keeps the icon level with the text fields.
                FieldLabel(" ", modifier = Modifier.alpha(0f))
                // The icon is centred inside a 48 dp tall box placed under the hidden label.
                Box(Modifier.height(48.dp), contentAlignment = Alignment.Center) {
                    Icon(
                        AppIcons.transfer,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The net price comes from its own state value rather than the per-list prices map.
            // This field is never marked required and shows no error.
            LabeledTextField(
                label = "Cijena bez PDV",
                value = state.priceWithoutVat,
                onValueChange = onPriceWithoutVatChange(viewModel),
                modifier = Modifier.weight(1f),
                placeholder = "0,00",
                enabled = !locked,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = doneSaves,
                suffix = { Text("€") },
            )
            // In WEB_ROW the 12 dp gap plus a weight 1f column forms a third column. The
            // other-list rows repeat the same pair as empty spacers.
            if (grid == ArticlePriceGrid.WEB_ROW) {
                Spacer(Modifier.width(12.dp))
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    vatField(Modifier)
                    // The VAT group error text appears only when the error is non-null.
                    val err = state.vatGroupError
                    if (err != null) {
                        Text(
                            err,
                            color = fieldErrorText(),
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }
    // The caller renders "PDV" here only for the phone layout.
    if (grid == ArticlePriceGrid.PHONE) {
        // In the PHONE grid, vatRow is drawn even when response is null. In WEB_ROW, the VAT field
        // appears only inside the primary row.
        vatRow()
    }

    // ── Other price lists ─────────────────────────────────────────────────
    // Two per row, aligned with the primary row's columns; WEB_ROW leaves
    // the VAT column empty.
    if (others.isNotEmpty()) {
        HorizontalDivider(color = AtlasFormColors.divider)
        // Chunking makes rows of at most two. For example, five lists give rows of 2, 2 and 1.
        val pairs = others.chunked(2)
        if (grid == ArticlePriceGrid.WEB_ROW) {
            Text(
                "OSTALI CJENOVNICI",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.7.sp,
            )
        }
        for (pair in pairs) {
            Row(verticalAlignment = Alignment.Top) {
                // Only the second item of a pair gets the 30 dp gap, matching the position of the
                // transfer column.
                pair.forEachIndexed { i, r ->
                    if (i == 1) Spacer(Modifier.width(30.dp))
                    LabeledTextField(
                        label = r.name,
                        value = state.prices[r.id].orEmpty(),
                        onValueChange = onListPriceChange(viewModel, r),
                        modifier = Modifier.weight(1f),
                        placeholder = "0,00",
                        enabled = !locked,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Decimal,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = doneSaves,
                        suffix = { Text("€") },
                    )
                }
                // A lone last item is followed by the 30 dp gap and a weight 1f spacer. These take
                // the place of the missing second field, so the item keeps half the width instead
                // of stretching across the row.
                if (pair.size == 1) {
                    Spacer(Modifier.width(30.dp))
                    Spacer(Modifier.weight(1f))
                }
                // In WEB_ROW the VAT column is left empty so the rows keep the primary row's
                // three-column widths.
                if (grid == ArticlePriceGrid.WEB_ROW) {
                    Spacer(Modifier.width(12.dp))
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
