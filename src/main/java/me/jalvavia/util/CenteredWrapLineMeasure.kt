/*
 * Lets a Paint serve as a function that measures the width of a line of text.
 */
package me.jalvavia.util

import android.graphics.Paint

class CenteredWrapLineMeasure(
    private val paint: Paint
) : (String) -> Float {
    override operator fun invoke(line: String) = paint.measureText(line)
}
