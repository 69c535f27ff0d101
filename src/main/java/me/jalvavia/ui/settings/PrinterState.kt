/*
 * Connection states a printer can be in, including having none.
 */
package me.jalvavia.ui.settings

enum class PrinterState {
    CONNECTED,

    NO_PRINTER,

    NOT_CONNECTED,
}
