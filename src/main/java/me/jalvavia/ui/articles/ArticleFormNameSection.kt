package me.jalvavia.ui.articles

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import me.jalvavia.ui.common.LabeledTextField

/**
 * Name group of the article form's basics section:
 * 1) the required article-name field,
 * 2) a Row with the šifra and barkod fields side by side (barkod carries the scan button),
 * 3) the VAT row, when the VAT row belongs to the basics card.
 */
@Composable
internal fun ColumnScope.ArticleFormNameSection(
    uiState: State<ArticleFormUiState>,
    viewModel: ArticleFormViewModel,
    doneSaves: KeyboardActions,
    scanBarcode: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    nameView: BringIntoViewRequester,
    nameFocus: FocusRequester,
    cards: ArticleFormCards,
    vatRow: @Composable () -> Unit
) {
    // Required field whose error text comes from nameError in the state. nameView lets the form
    // scroll this field into view and nameFocus lets it take focus; Next moves the keyboard to the
    // following field.
    LabeledTextField(
        "Ime", uiState.value.name, { viewModel.updateName(it) },
        modifier = Modifier.bringIntoViewRequester(nameView),
        required = true, placeholder = "Unesite ime artikla", errorMessage = uiState.value.nameError,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Next),
        modifier2 = Modifier.focusRequester(nameFocus)
    )
    // šifra + barkod side by side
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Equal weights split the row width evenly between Šifra and Barkod.
        LabeledTextField(
            "Šifra", uiState.value.sku, { viewModel.updateSku(it) },
            placeholder = "Šifra artikla", modifier = Modifier.weight(1f),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
        )
        // Last field of the group, so the keyboard shows Done and its action runs doneSaves
        // instead of moving focus on. The scan button launches the scanner; the scanned code
        // comes back through scanBarcode's result callback, not through this field.
        LabeledTextField(
            "Barkod", uiState.value.barcode, { viewModel.updateBarcode(it) },
            placeholder = "Barkod", modifier = Modifier.weight(1f),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            keyboardActions = doneSaves,
            // barcode-scan button inside the barkod field
            trailing = { ScanBarcodeButton(scanBarcode) }
        )
    }
    // the VAT row sits in the basics card only for this card layout
    if (cards == ArticleFormCards.VAT_IN_BASICS) vatRow()
}
