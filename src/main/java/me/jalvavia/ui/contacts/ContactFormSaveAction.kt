package me.jalvavia.ui.contacts

/**
 * An edit with no changes has nothing to save — the button leaves instead.
 * Everything else goes to the save.
 */
internal class ContactFormSaveAction(
    private val viewModel: ContactFormViewModel,
    private val dirty: Boolean,
    private val onBack: () -> Unit,
    private val attemptSave: () -> Any,
) : () -> Unit {
    /**
     * A new partner always goes to save, even untouched; attemptSave's result is ignored.
     */
    override fun invoke() {
        (if (viewModel.isEditMode && !dirty) onBack else attemptSave).invoke()
    }
}
