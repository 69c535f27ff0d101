package me.jalvavia.util.printer

/**
 * The words of one printer notice (see [PrintNotices]): a title, the instruction ([body]) and, where the
 * receipt is safe, the reassurance ([nugget]); [tone] picks the card's colour.
 */
data class PrintNoticeCopy(
    val title: String,
    private val body: String,
    private val nugget: String?,
    val tone: PrintNoticeTone,
) {
    val instruction: String get() = body
    val reassurance: String? get() = nugget
}

/** Colour of a printer notice: amber waits on the operator, red is a fault. */
enum class PrintNoticeTone { AMBER, RED }
