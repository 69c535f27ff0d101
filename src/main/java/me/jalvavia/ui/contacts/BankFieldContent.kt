/*
 * Draws the bank account text field as a composable that takes a modifier. It reads the current
 * account text from the shared form state and sends each edit back through a
 * BankAccountChangeHandler. The Done key runs the supplied doneSaves actions.
 */
package me.jalvavia.ui.contacts

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import me.jalvavia.ui.common.LabeledTextField

internal class BankFieldContent(
    private val doneSaves: KeyboardActions,
    private val uiState: State<ContactFormUiState>,
    private val viewModel: ContactFormViewModel,
) : @Composable (Modifier) -> Unit {

    @Composable
    override fun invoke(modifier: Modifier) {
        val bankAccount = uiState.value.bankAccount
        // The phone keyboard gives easy access to the digits and dashes that the placeholder
        // format uses, and Done marks this field as the end of input.
        val options = KeyboardOptions(
            keyboardType = KeyboardType.Phone,
            imeAction = ImeAction.Done
        )
        // A new change handler is built on each recomposition, and each one wraps the same view
        // model.
        LabeledTextField(
            "Žiro račun",
            bankAccount,
            BankAccountChangeHandler(viewModel),
            modifier,
            placeholder = "npr. 555-1234567-00",
            keyboardOptions = options,
            keyboardActions = doneSaves
        )
    }
}
