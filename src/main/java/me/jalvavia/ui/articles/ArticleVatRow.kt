/*
 * Renders a VAT input beside an explanatory hint, then shows the form's VAT group error below it.
 * The caller supplies the input as a slot that takes a Modifier, so the width is decided here
 * while the field's own contents stay with the caller.
 */
package me.jalvavia.ui.articles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.data.model.article.PriceListResponse
import me.jalvavia.ui.common.fieldErrorText

@Composable
internal fun ArticleVatRow(
    vatField: @Composable (Modifier) -> Unit,
    response: PriceListResponse?,
    uiState: State<ArticleFormUiState>,
) {
    Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Both children of the row get weight 1f, so they split the row evenly.
        vatField(Modifier.weight(1f))
        if (response != null) {
            Text(
                text = "Bez PDV se računa iz izabrane stope",
                modifier = Modifier
                    .weight(1f)
                    .padding(bottom = 8.dp),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                lineHeight = 16.sp,
            )
        } else {
            // Keeps the field at half width when there is no price list response and so no hint.
            Spacer(Modifier.weight(1f))
        }
    }
    // Emitted outside the Row, so the error follows the row in the caller's layout rather than
    // sitting beside the field.
    uiState.value.vatGroupError?.let {
        Text(
            text = it,
            color = fieldErrorText(),
            fontSize = 12.sp,
        )
    }
}
