/*
 * Shows the form heading, checking the buyer-edit flag first so it wins over plain edit mode; with
 * neither flag set, the new-partner title shows.
 */
package me.jalvavia.ui.contacts

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The heading for the form page.
 */
@Composable
internal fun ContactFormTitle(viewModel: ContactFormViewModel) {
    Text(
        if (viewModel.isBuyerEdit) "Izmijeni podatke kupca"
        else if (viewModel.isEditMode) "Uredi partnera" else "Novi partner",
    )
}
