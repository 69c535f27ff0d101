package me.jalvavia.ui.auth.compose

import android.content.res.Resources
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import me.jalvavia.R

/**
 * The PoS logo's decoded bitmap, decoded once (lazily, synchronised) and reused afterwards.
 */
internal object PosLogoBitmap {

    /** Null until the first [get] call decodes the bitmap. */
    @Volatile
    private var cached: ImageBitmap? = null

    /**
     * The decoded logo, decoding it on first use.
     *
     * Synchronised so the decode runs once even if two callers reach it concurrently; after
     * that the `@Volatile` [cached] read is a plain field load.
     */
    fun get(resources: Resources): ImageBitmap {
        // Once cached is set, this returns without taking the lock.
        return cached ?: synchronized(this) {
            // Checked again under the lock: a caller that waited while another thread decoded
            // finds the stored bitmap and skips a second decode.
            cached ?: BitmapFactory.decodeResource(resources, R.drawable.atlas_poslogo)
                // Enable the mipmap chain so the logo samples smoothly when drawn scaled down.
                .apply { setHasMipMap(true) }
                .asImageBitmap()
                .also { cached = it }
        }
    }
}
