/*
 * Lays out the contact fields of the form in one of two arrangements, chosen by the layout value.
 * Each field arrives as a composable that takes a modifier, and this class only decides where each
 * field goes and which modifier it gets.
 */
package me.jalvavia.ui.contacts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class ContactFormSectionContent(
    private val layout: PartnerFormLayout,
    private val phoneField: @Composable (Modifier) -> Unit,
    private val emailField: @Composable (Modifier) -> Unit,
    private val bankField: @Composable (Modifier) -> Unit,
    private val secondaryEmailField: @Composable (Modifier) -> Unit,
    private val taxCardField: @Composable (Modifier) -> Unit,
    private val notesField: @Composable (Modifier) -> Unit,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // WIDE gives three rows of two fields with equal weight, and every other layout value
        // gives a single column.
        if (layout == PartnerFormLayout.WIDE) {
            FieldRow(*arrayOf(1f to phoneField, 1f to emailField))
            FieldRow(*arrayOf(1f to bankField, 1f to secondaryEmailField))
            // The empty Spacer fills the second slot, so the tax card field keeps half the row
            // width instead of stretching across it.
            FieldRow(*arrayOf(1f to taxCardField, 1f to @Composable { m: Modifier -> Spacer(m) }))
        } else {
            // In the single column the bank field comes right after phone, while in the wide rows
            // email sits beside phone.
            phoneField(Modifier)
            bankField(Modifier)
            emailField(Modifier)
            secondaryEmailField(Modifier)
            taxCardField(Modifier)
        }
        // Notes comes last in both layouts, at full width.
        notesField(Modifier)
    }
}
