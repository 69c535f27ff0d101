package me.jalvavia.ui.sales.compose

/** Deletes the cart item, then dismisses the dialog. */
internal class DeleteAndDismiss(
    private val onDelete: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Delete runs first, so if onDelete throws, dismiss is skipped and the dialog stays open.
        onDelete()
        onDismiss()
    }
}
