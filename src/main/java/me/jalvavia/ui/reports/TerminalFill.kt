/*
 * Three TerminalFill constants with no fields or behaviour of their own.
 */
package me.jalvavia.ui.reports

enum class TerminalFill { APPLY, OPERATOR_CHOSE, RESULT_SHOWN }
