package me.jalvavia.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import me.jalvavia.data.sync.amountBoldRange

/**
 * Returns a copy of [text] with the occurrence of [amount] rendered bold.
 * Uses [amountBoldRange] to locate it.
 */
fun boldAmountText(
    text: String,
    amount: String,
    boldColor: Color = Color.Unspecified,
): AnnotatedString {
    // No match returns the text unstyled.
    val range = amountBoldRange(text, amount) ?: return AnnotatedString(text)
    val builder = AnnotatedString.Builder()
    builder.append(text)
    builder.addStyle(
        SpanStyle(color = boldColor, fontWeight = FontWeight.Bold),
        range.first,
        range.last + 1,
    )
    return builder.toAnnotatedString()
}
