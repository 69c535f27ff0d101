/*
 * Draws the required identification type picker inside a column registered with typeView, so a
 * save attempt can scroll it into view. Each pick goes through TypeFieldPick to the view model,
 * and an error line appears only after showRequired is set.
 */
package me.jalvavia.ui.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.ui.common.FieldLabel
import me.jalvavia.ui.common.fieldErrorText

/** ID type picker — required. */
internal class TypeFieldContent(
    val typeView: BringIntoViewRequester,
    val uiState: State<ContactFormUiState>,
    val viewModel: ContactFormViewModel,
    val showRequired: MutableState<Boolean>,
) : @Composable ((androidx.compose.ui.Modifier) -> Unit) {
    @Composable override fun invoke(m: androidx.compose.ui.Modifier) {
        Column(
            modifier = m.bringIntoViewRequester(typeView),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            FieldLabel("Tip identifikacije", required = true)
            IdTypePicker(type = uiState.value.identificationType, onSelect = TypeFieldPick(viewModel))
            // The error shows only when showRequired is true and no type is chosen. It disappears
            // as soon as the state's identificationType becomes non-null, even while showRequired
            // stays true.
            if (showRequired.value && uiState.value.identificationType == null) {
                Text(
                    text = "Tip identifikacije je obavezan.",
                    color = fieldErrorText(),
                    fontSize = 12.sp,
                )
            }
        }
    }
}
