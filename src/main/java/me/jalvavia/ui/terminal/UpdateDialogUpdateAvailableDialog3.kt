/*
 * Defines a callback that takes no arguments and has no effect.
 */
package me.jalvavia.ui.terminal

val UpdateDialogUpdateAvailableDialog3: () -> Unit = { }
