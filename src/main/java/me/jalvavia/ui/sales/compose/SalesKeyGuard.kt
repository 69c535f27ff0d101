package me.jalvavia.ui.sales.compose

import android.view.KeyEvent
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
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

/**
 * Fizičke tipke (Enter, Space, Tab, strelice) koje se gutaju kad fokus
 * nije u tekst polju i događaj ne dolazi sa soft-tastature.
 */
private val GUARDED_KEYS = setOf(
    KeyEvent.KEYCODE_ENTER,
    KeyEvent.KEYCODE_NUMPAD_ENTER,
    KeyEvent.KEYCODE_SPACE,
    KeyEvent.KEYCODE_DPAD_CENTER,
    KeyEvent.KEYCODE_TAB,
    KeyEvent.KEYCODE_DPAD_UP,
    KeyEvent.KEYCODE_DPAD_DOWN,
    KeyEvent.KEYCODE_DPAD_LEFT,
    KeyEvent.KEYCODE_DPAD_RIGHT,
)

/**
 * Swallows only when all three conditions hold. Soft-keyboard events, keys typed while a text
 * field has focus, and keys outside GUARDED_KEYS always pass through.
 */
fun swallowsHardwareKey(keyCode: Int, fromSoftKeyboard: Boolean, textFieldFocused: Boolean): Boolean =
    !fromSoftKeyboard && !textFieldFocused && keyCode in GUARDED_KEYS

/** Blokada tipki za ekran prodaje; bez nje `salesTextField()` ne radi ništa. */
val LocalSalesKeyGuard: ProvidableCompositionLocal<SalesKeyGuard?> = staticCompositionLocalOf { null }

/**
 * Prijavljuje fokus ovog tekst polja blokadi tipki; pri izlasku iz kompozicije
 * polje se odjavljuje kao nefokusirano.
 */
fun Modifier.salesTextField(): Modifier = composed {
    // With no guard provided, the modifier adds nothing and this field is never registered.
    val guard = LocalSalesKeyGuard.current ?: return@composed Modifier
    // A stable identity for this field across recompositions, so its focus reports always refer to
    // the same entry.
    val field = remember { Any() }
    DisposableEffect(guard) {
        // Reports unfocused on leaving composition, so a field removed while focused does not
        // leave the guard thinking text input is active.
        onDispose { guard.onTextFieldFocus(field, false) }
    }
    Modifier.onFocusChanged { guard.onTextFieldFocus(field, it.isFocused) }
}
