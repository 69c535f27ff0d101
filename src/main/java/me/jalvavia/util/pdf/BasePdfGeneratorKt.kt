/*
 * Converts a ZXing bit matrix into black and white pixel colors for Bitmap.setPixels.
 */
@file:JvmName("BasePdfGeneratorKt")

package me.jalvavia.util.pdf

import android.graphics.Color

import com.google.zxing.common.BitMatrix

fun qrPixels(
        matrix: BitMatrix,
        width: Int,
        height: Int
): IntArray {
        // Row-major layout: a set bit at (x, y) becomes black at index y * width + x.
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
                val rowOffset = y * width
                for (x in 0 until width) {
                        pixels[rowOffset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                }
        }
        return pixels
}
