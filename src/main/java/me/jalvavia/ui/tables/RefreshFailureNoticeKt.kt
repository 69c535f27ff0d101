@file:JvmName("RefreshFailureNoticeKt")

package me.jalvavia.ui.tables

import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Hours and minutes on a 24-hour clock, e.g. 14:05.
 */
private val LOADED_AT_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** Builds the failure text, adding the time of the last loaded state when it is known. */
fun refreshFailedText(what: String, time: LocalTime?): String =
    if (time != null) "$what — prikazano je stanje od ${time.format(LOADED_AT_FMT)}." else "$what."
