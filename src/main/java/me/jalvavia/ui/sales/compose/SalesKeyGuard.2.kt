package me.jalvavia.ui.sales.compose

import android.view.KeyEvent
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged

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
