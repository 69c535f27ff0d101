package me.jalvavia.ui.common

/**
 * How an entity count is shown.
 *  - [WITH_WORD]  → count together with a word
 *  - [NUMBERS]    → the number only
 *  - [NONE]       → no count at all
 */
enum class CountShown { WITH_WORD, NUMBERS, NONE }
