/*
 * Selection callback that forwards each chosen identification type to the view model's
 * updateIdentificationType.
 */
package me.jalvavia.ui.contacts

import me.jalvavia.data.model.IdentificationType

internal class TypeFieldPick(
    val viewModel: ContactFormViewModel,
) : (IdentificationType) -> Unit {
    override fun invoke(it: IdentificationType) {
        viewModel.updateIdentificationType(it)
    }
}
