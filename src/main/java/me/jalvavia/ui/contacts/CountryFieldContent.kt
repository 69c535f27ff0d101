/*
 * Shows the country as a labelled picker field and opens the country picker when it is tapped. It
 * reads the country code from the shared form state and turns it into a display name. Tapping the
 * field sets the shared pickingCountry flag to true, and whatever observes that flag opens the
 * picker.
 */
package me.jalvavia.ui.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.countryDisplayName
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.FieldLabel
import me.jalvavia.ui.common.PickerField

internal class CountryFieldContent(
    private val uiState: State<ContactFormUiState>,
    private val pickingCountry: MutableState<Boolean>,
) : @Composable (Modifier) -> Unit {

    @Composable
    override fun invoke(modifier: Modifier) {
        Column(
            modifier,
            Arrangement.spacedBy(8.dp),
            Alignment.Start
        ) {
            FieldLabel("Država")
            // Fall back to the raw country code when no display name is known
            val displayName = countryDisplayName(uiState.value.country)
            // For example, if countryDisplayName returns an empty name for the stored code, the
            // field shows that code as it is.
            val countryText = if (displayName.length == 0) uiState.value.country else displayName
            // The action is remembered without keys, so it keeps the first pickingCountry flag it
            // was given across recompositions.
            val openPicker = remember { OpenCountryPickerAction(pickingCountry) }
            PickerField(
                countryText,
                "Izaberite državu",
                openPicker,
                trailingIcon = AppIcons.expandMore
            )
        }
    }
}
