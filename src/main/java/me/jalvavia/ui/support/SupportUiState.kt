package me.jalvavia.ui.support

/** Everything the screen renders, as data. */
data class SupportUiState(
    val contact: ContactState = ContactState.Loading,
    val topic: SupportTopic? = null,
    val message: String = "",
    val includeDevice: Boolean = true,
    val phase: SupportPhase = SupportPhase.Editing,
    val error: String? = null,
) {
    /**
     * This is null unless the contact is Ready, so noRecipient stays false while loading.
     */
    val readyContact: SupportContact? get() = (contact as? ContactState.Ready)?.contact
    val sending: Boolean get() = phase == SupportPhase.Sending

    /** True when the loaded contact says there is no one to send questions to. */
    val noRecipient: Boolean get() = readyContact?.kind == SupportRecipientKind.NONE
}
