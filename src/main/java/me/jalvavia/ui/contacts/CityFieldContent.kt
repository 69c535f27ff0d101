/*
 * Draws the city text field as a composable that takes a modifier. It reads the current city text
 * from the shared form state, colours it with the highlight that crpsHighlight gives for the CITY
 * field, and sends each edit back through a CityChangeHandler. The Done key runs the supplied
 * doneSaves actions.
 */
package me.jalvavia.ui.contacts

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import me.jalvavia.data.model.CrpsField
import me.jalvavia.ui.common.LabeledTextField

internal class CityFieldContent(
    private val doneSaves: KeyboardActions,
    private val uiState: State<ContactFormUiState>,
    private val viewModel: ContactFormViewModel,
) : @Composable (Modifier) -> Unit {

    @Composable
    override fun invoke(modifier: Modifier) {
        val city = uiState.value.city
        // The colour is taken from the whole form state, so it is worked out again whenever that
        // state changes.
        val color = crpsHighlight(uiState.value, CrpsField.CITY)
        val options = KeyboardOptions(
            imeAction = ImeAction.Done
        )
        LabeledTextField(
            "Grad",
            city,
            CityChangeHandler(viewModel),
            modifier,
            placeholder = "npr. Podgorica",
            keyboardOptions = options,
            keyboardActions = doneSaves,
            highlightColor = color
        )
    }
}
