/*
 * Declares two enum constants, DAN and DANA, with no other members.
 */
package me.jalvavia.data.sync

enum class DayWord {
    DAN,
    DANA,
}
