/*
 * Defines three table states, matching the free, mine and other counts.
 */
package me.jalvavia.ui.tables.compose

enum class TableState { FREE, MINE, OTHER }
