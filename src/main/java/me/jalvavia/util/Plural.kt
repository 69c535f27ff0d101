package me.jalvavia.util

/**
 * The noun form that goes with [n] in Montenegrin: [one] for 1, 21, 101…, [few] for 2–4, 22–24…,
 * [many] for 0, 5–20, 25… The teens 11–14 take [many] even though they end in 1–4.
 */
fun pluralMe(n: Int, one: String, few: String, many: String): String {
    val lastDigit = n % 10
    val lastTwoDigits = n % 100
    return when {
        lastDigit == 1 && lastTwoDigits != 11 -> one
        lastDigit in 2..4 && lastTwoDigits !in 12..14 -> few
        else -> many
    }
}

/** "[n] <noun>" with the noun in the form [pluralMe] picks, e.g. "3 računa". */
fun countMe(n: Int, one: String, few: String, many: String): String = "$n ${pluralMe(n, one, few, many)}"

/** Receiver form of [countMe]: `count.countMe("artikal", "artikla", "artikala")`. */
@JvmName("countMeOf")
fun Int.countMe(one: String, few: String, many: String): String = countMe(this, one, few, many)
