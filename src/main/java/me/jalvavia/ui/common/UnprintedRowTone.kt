/*
 * Three display states for an unprinted receipt row's reason.
 */
package me.jalvavia.ui.common

enum class UnprintedRowTone { WAITING, PRINTING, FAILED }
