package me.jalvavia.ui.sales.compose

import me.jalvavia.util.log.FileLogger

/** Logs how the keypad's keys were fitted to a card that is short for them. */
fun logKeypadFit(fit: KeypadFit) {
    // Only SHRUNK and AT_FLOOR log; the floor warns because keys cannot shrink further.
    when (fit) {
        KeypadFit.SHRUNK -> FileLogger.i("NumericKeypad", "[keypad] keys shrunk to fit a short card")
        KeypadFit.AT_FLOOR -> FileLogger.w("NumericKeypad", "[keypad] keys at their 40dp floor — the card is too short for the keypad and the amount's line")
        else -> Unit
    }
}
