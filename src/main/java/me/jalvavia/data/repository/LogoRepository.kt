/*
 * Loads logo bitmaps by asset id through three tiers: an in-memory map, PNG files in a cache
 * subdirectory, then the company service, whose base64 payload is decoded. getLogo tries the tiers
 * in that order, and fetchFromApi writes each successful decode to both the map and disk. Failures
 * are stored as null in the map, so later getLogo calls return null without a request until
 * refreshLogo or clearCache removes that entry. Every tier uses the same file name, logo_<id>.png.
 */
package me.jalvavia.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.cancellation.CancellationException
import me.jalvavia.data.remote.CompanyService
import me.jalvavia.util.log.FileLogger

class LogoRepository(
    private val companyService: CompanyService,
    private val context: Context
) {
    companion object {
        private const val TAG = "LogoRepository"
        private const val LOGO_CACHE_DIR = "logo_cache"
    }

    /**
     * Created on first use; mkdirs ensures the subdirectory exists before any file is read or
     * written in it.
     */
    private val cacheDir by lazy {
        File(context.cacheDir, LOGO_CACHE_DIR).apply {
            mkdirs()
        }
    }

    /**
     * A key mapped to null records a failed fetch, which is why lookups test containsKey instead
     * of checking for a null value.
     */
    private val memoryCache = mutableMapOf<Int, Bitmap?>()

    /**
     * Get logo bitmap for the given asset ID.
     * Checks memory cache, then disk cache, then API.
     */
    suspend fun getLogo(assetId: Int?): Bitmap? {
        if (assetId == null) return null

        // Check memory cache first
        if (memoryCache.containsKey(assetId)) {
            Log.d(TAG, "Logo memory cache hit for asset $assetId")
            // This can be a remembered null from an earlier failure, which is returned without
            // calling the service.
            return memoryCache[assetId]
        }

        // Check disk cache
        val diskBitmap = loadFromDisk(assetId)
        // decodeFile yields null for a file it cannot decode, so such a file falls through to the
        // API, and a successful fetch then overwrites it.
        if (diskBitmap != null) {
            Log.d(TAG, "Logo disk cache hit for asset $assetId: ${diskBitmap.width}x${diskBitmap.height}")
            memoryCache[assetId] = diskBitmap
            return diskBitmap
        }

        // Fetch from API
        return fetchFromApi(assetId)
    }

    /**
     * Fetch logo from API and cache it (both disk and memory).
     */
    private suspend fun fetchFromApi(assetId: Int): Bitmap? {
        return try {
            Log.d(TAG, "Fetching logo from API for asset $assetId")
            val response = companyService.getAsset(assetId)

            if (!response.isSuccessful) {
                Log.w(TAG, "Failed to fetch logo: ${response.code()}")
                FileLogger.w(TAG, "Receipt logo unavailable: fetch failed HTTP ${response.code()} (asset $assetId)")
                // Caching null here stops repeated requests for this asset until refreshLogo or
                // clearCache clears the entry.
                memoryCache[assetId] = null
                return null
            }

            val assetData = response.body()?.data
            val base64Data = assetData?.dataBase64

            if (base64Data.isNullOrEmpty()) {
                Log.w(TAG, "Logo asset $assetId has no base64 data")
                FileLogger.w(TAG, "Receipt logo unavailable: asset $assetId has no base64 data")
                memoryCache[assetId] = null
                return null
            }

            // Decode base64 to bitmap
            val imageBytes = Base64.decode(base64Data, Base64.DEFAULT)
            // decodeByteArray returns null instead of throwing when the bytes are not a supported
            // image, which the null check below handles.
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

            if (bitmap != null) {
                Log.d(TAG, "Logo decoded successfully: ${bitmap.width}x${bitmap.height}")
                memoryCache[assetId] = bitmap

                // Save to disk for future use
                saveToDisk(assetId, bitmap)
            } else {
                Log.w(TAG, "Failed to decode logo bitmap for asset $assetId")
                FileLogger.w(TAG, "Receipt logo unavailable: failed to decode bitmap for asset $assetId")
                memoryCache[assetId] = null
            }

            bitmap
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not caught by the generic handler below
            // and cached as a null logo.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching logo for asset $assetId", e)
            FileLogger.e(TAG, "Receipt logo unavailable: error fetching asset $assetId", e)
            memoryCache[assetId] = null
            null
        }
    }

    /**
     * Load logo bitmap from disk cache.
     */
    private fun loadFromDisk(assetId: Int): Bitmap? {
        val file = File(cacheDir, "logo_$assetId.png")
        if (!file.exists()) return null

        return try {
            // The catch deletes the file only when decoding throws; a plain null result leaves the
            // file in place.
            BitmapFactory.decodeFile(file.absolutePath)
        } catch (e: Exception) {
            Log.e(TAG, "Error loading logo from disk for asset $assetId", e)
            file.delete() // Delete corrupted file
            null
        }
    }

    /**
     * Save logo bitmap to disk cache.
     */
    private fun saveToDisk(assetId: Int, bitmap: Bitmap) {
        try {
            val file = File(cacheDir, "logo_$assetId.png")
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            Log.d(TAG, "Logo saved to disk: ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Error saving logo to disk for asset $assetId", e)
        }
    }

    /**
     * Force refresh logo from API (ignoring cache).
     */
    suspend fun refreshLogo(assetId: Int?): Bitmap? {
        if (assetId == null) return null

        // Clear caches
        memoryCache.remove(assetId)
        // Both tiers are cleared first so that a failed fetch leaves no older logo behind for this
        // id.
        File(cacheDir, "logo_$assetId.png").delete()

        return fetchFromApi(assetId)
    }

    /**
     * Scale logo bitmap down to at most [maxHeightPx] in height, keeping its aspect ratio.
     */
    fun scaleLogo(bitmap: Bitmap, maxHeightPx: Int): Bitmap {
        // Returns the same instance when no scaling is needed. Example: 400x200 with maxHeightPx
        // 100 gives ratio 0.5 and a 200x100 copy; the width is truncated by toInt.
        if (bitmap.height <= maxHeightPx) return bitmap

        val ratio = maxHeightPx.toFloat() / bitmap.height.toFloat()
        val newWidth = (bitmap.width * ratio).toInt()
        return Bitmap.createScaledBitmap(bitmap, newWidth, maxHeightPx, true)
    }

    /**
     * Clear all cached logos (memory and disk).
     */
    fun clearCache() {
        memoryCache.clear()
        // listFiles returns null when the directory cannot be listed, and the safe call then skips
        // deletion.
        cacheDir.listFiles()?.forEach { it.delete() }
        Log.d(TAG, "Logo cache cleared (memory and disk)")
    }

    /**
     * Check if logo exists in cache (memory or disk).
     */
    fun isLogoCached(assetId: Int): Boolean {
        // && binds tighter than ||, so this is true for a non-null memory entry or an existing
        // file. A cached null failure alone counts as not cached.
        return memoryCache.containsKey(assetId) && memoryCache[assetId] != null ||
                File(cacheDir, "logo_$assetId.png").exists()
    }
}
