package me.jalvavia.ui.sales.compose

import me.jalvavia.util.log.FileLogger

/**
 * Odlučuje guta li prodajni zaslon tipke s hardverske tipkovnice, ovisno o tome ima li neko tekstno polje fokus.
 */
class SalesKeyGuard(
    private val log: (String) -> Unit = { FileLogger.i(TAG, it) },
) {

    /** Tekstno polje koje trenutačno ima fokus. */
    private var focusedField: Any? = null

    /** Je li gutanje tipki već zapisano (zapisuje se jednom). */
    private var logged = false

    /** Fokusira li iko trenutačno tekstno polje Prodaje? */
    val textFieldFocused: Boolean get() = focusedField != null

    /** Prijavi promjenu fokusa polja [field]; gubitak fokusa briše ga samo ako je upravo to polje bilo fokusirano. */
    fun onTextFieldFocus(field: Any, focused: Boolean) {
        // Focus loss clears only the same field, compared by identity, so a late loss from an old
        // field keeps a newly focused one.
        if (focused) focusedField = field else if (focusedField === field) focusedField = null
    }

    /**
     * Guta li se tipka [keyCode] (uz [fromSoftKeyboard])? Vidi [swallowsHardwareKey].
     * Prvo gutanje zapisuje se samo jednom.
     */
    fun swallows(keyCode: Int, fromSoftKeyboard: Boolean): Boolean {
        val swallows =
            swallowsHardwareKey(keyCode, fromSoftKeyboard, textFieldFocused)
        // The flag is never reset, so each instance logs at most once.
        if (swallows && !logged) {
            logged = true
            log(
                "[keys] Prodaja ignores keys from a hardware keyboard while no text " +
                    "field has focus — Enter, Space, Tab and the arrows press and focus " +
                    "nothing (logged once per screen)"
            )
        }
        return swallows
    }

    private companion object {
        const val TAG = "SalesKeyGuard"
    }
}
