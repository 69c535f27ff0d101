package me.jalvavia.util.remote

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.jalvavia.data.local.SecureKeyStore
import me.jalvavia.data.remote.TerminalService
import me.jalvavia.ui.common.BaseComposeActivity
import me.jalvavia.util.log.FileLogger

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Captures the device screen and uploads frames for remote live view.
 * Uses [MediaProjection] when available (captures dialogs, overlays, all windows),
 * falls back to [View.draw] if permission is denied or unavailable.
 * Injects touch events to simulate remote taps.
 */
class RemoteControlService(
    private val terminalService: TerminalService,
    private val keyStore: SecureKeyStore
) {
    /**
     * JPEG quality on the 0–100 scale used by Bitmap.compress for both capture paths.
     */
    companion object {
        private const val TAG = "RemoteControlService"
        private const val JPEG_QUALITY = 40
        /**
         * Pause after each capture and upload, so frames come at most five per second and slower
         * when capture or upload takes time.
         */
        private const val CAPTURE_INTERVAL_MS = 200L
    }

    private var captureJob: Job? = null
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mainHandler = Handler(Looper.getMainLooper())

    // MediaProjection state
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null

    /**
     * Written by stop(), which the capture coroutine can call from a background thread, and read
     * by callers on other threads.
     */
    @Volatile
    var isActive = false
        private set
    private var useProjection = false

    fun start() {
        // Set before the asynchronous consent request, so a second start() while the consent
        // dialog is open does nothing.
        if (isActive) return
        isActive = true
        Log.i(TAG, "Remote control started, requesting MediaProjection...")

        val activity = BaseComposeActivity.currentActivity?.get()
        if (activity !is BaseComposeActivity) {
            // No BaseComposeActivity available — fall back to View.draw()
            Log.w(TAG, "No BaseComposeActivity available, using View.draw()")
            FileLogger.w(TAG, "Remote view: no BaseComposeActivity — using View.draw()")
            useProjection = false
            startCaptureLoop()
            return
        }

        // From API 34 a mediaProjection-type foreground service may only start after consent is
        // granted, so the order of steps is reversed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // API 34+: request consent first, then start the foreground service
            activity.requestMediaProjection { resultCode, data ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Log.i(TAG, "MediaProjection granted, starting foreground service...")
                    ScreenCaptureService.start(activity)
                    serviceScope.launch(Dispatchers.Main) {
                        waitForForegroundService()
                        setupProjection(activity, resultCode, data)
                        startCaptureLoop()
                    }
                } else {
                    Log.w(TAG, "MediaProjection denied, falling back to View.draw()")
                    FileLogger.w(TAG, "Remote view: MediaProjection denied — falling back to View.draw() (dialogs/overlays will be missing)")
                    useProjection = false
                    startCaptureLoop()
                }
            }
        } else {
            // Below API 34: start foreground service then request consent
            ScreenCaptureService.start(activity)
            serviceScope.launch(Dispatchers.Main) {
                waitForForegroundService()
                // The capture loop starts whether or not consent is granted; only the capture
                // source differs.
                activity.requestMediaProjection { resultCode, data ->
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        Log.i(TAG, "MediaProjection granted")
                        setupProjection(activity, resultCode, data)
                    } else {
                        Log.w(TAG, "MediaProjection denied, falling back to View.draw()")
                        FileLogger.w(TAG, "Remote view: MediaProjection denied — falling back to View.draw() (dialogs/overlays will be missing)")
                        useProjection = false
                        ScreenCaptureService.stop(activity)
                    }
                    startCaptureLoop()
                }
            }
        }
    }

    /** Polls until [ScreenCaptureService.isRunning] is true, or times out after 2 seconds. */
    private suspend fun waitForForegroundService() {
        val pollInterval = 50L
        // At most 40 polls of 50 ms; the reported wait is always a multiple of 50.
        val maxWait = 2000L
        var waited = 0L
        while (!ScreenCaptureService.isRunning && waited < maxWait) {
            delay(pollInterval)
            waited += pollInterval
        }
        if (ScreenCaptureService.isRunning) {
            Log.i(TAG, "Foreground service ready after ${waited}ms")
        } else {
            Log.w(TAG, "Foreground service not ready after ${waited}ms, proceeding anyway")
        }
    }

    private fun setupProjection(context: Context, resultCode: Int, data: Intent) {
        val projectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        mediaProjection = projectionManager.getMediaProjection(resultCode, data)

        val metrics = context.resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        val density = metrics.densityDpi

        // Create ImageReader at full resolution
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)

        // On API 34+ a callback must be registered before createVirtualDisplay, otherwise creating
        // the display throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mediaProjection?.registerCallback(object : MediaProjection.Callback() {
                // When the system or the user ends projection, releaseProjection clears
                // useProjection, so the running loop switches to View.draw().
                override fun onStop() {
                    Log.i(TAG, "MediaProjection stopped via callback")
                    releaseProjection()
                }
            }, mainHandler)
        }

        virtualDisplay = mediaProjection?.createVirtualDisplay(
            "RemoteControl",
            width, height, density,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            imageReader?.surface, null, mainHandler
        )

        useProjection = true
    }

    private fun startCaptureLoop() {
        captureJob = serviceScope.launch {
            while (isActive) {
                try {
                    // useProjection is read on every pass, so the source can change while the loop
                    // runs.
                    val jpegBytes = if (useProjection) {
                        captureFromProjection()
                    } else {
                        captureFromView()
                    }
                    if (jpegBytes != null) {
                        uploadFrame(jpegBytes)
                    }
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e // Propagate cancellation properly
                } catch (e: Exception) {
                    Log.e(TAG, "Frame capture/upload error", e)
                }
                delay(CAPTURE_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        // Cleared first so the loop sees it even if cancellation arrives after the current frame.
        isActive = false
        captureJob?.cancel()
        captureJob = null
        releaseProjection()

        // Stop foreground service
        val activity = BaseComposeActivity.currentActivity?.get()
        if (activity != null) {
            ScreenCaptureService.stop(activity)
        }

        // Cancel any in-flight coroutines (e.g. setupProjection waiting for service)
        serviceScope.coroutineContext[Job]?.children?.forEach { it.cancel() }
        Log.i(TAG, "Remote control stopped")
    }

    /**
     * Each field is nulled after release, so a second call, for example from the onStop callback
     * after stop(), finds nothing left to release.
     */
    private fun releaseProjection() {
        virtualDisplay?.release()
        virtualDisplay = null
        imageReader?.close()
        imageReader = null
        mediaProjection?.stop()
        mediaProjection = null
        useProjection = false
    }

    /** Capture screen frame from MediaProjection ImageReader. */
    private fun captureFromProjection(): ByteArray? {
        val reader = imageReader ?: return null
        // Null when no new frame has arrived since the last read; that tick uploads nothing.
        val image = reader.acquireLatestImage() ?: return null

        return try {
            val planes = image.planes
            val buffer = planes[0].buffer
            val pixelStride = planes[0].pixelStride
            val rowStride = planes[0].rowStride
            // Rows can be wider than the image. With width 1080, pixelStride 4 and rowStride 4352,
            // padding is 32 bytes, so paddedWidth is 1088 pixels.
            val rowPadding = rowStride - pixelStride * image.width

            // Create bitmap with padding, then crop
            val paddedWidth = image.width + rowPadding / pixelStride
            val bitmap = Bitmap.createBitmap(paddedWidth, image.height, Bitmap.Config.ARGB_8888)
            // The bitmap must match the buffer's full padded size for this copy, which is why the
            // padded width is used before cropping.
            bitmap.copyPixelsFromBuffer(buffer)

            // Crop to actual width if there's padding
            val croppedBitmap = if (rowPadding > 0) {
                val cropped = Bitmap.createBitmap(bitmap, 0, 0, image.width, image.height)
                bitmap.recycle()
                cropped
            } else {
                bitmap
            }

            val out = java.io.ByteArrayOutputStream()
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            croppedBitmap.recycle()
            out.toByteArray()
        } catch (e: Exception) {
            Log.e(TAG, "Projection capture failed", e)
            null
        } finally {
            // Closing in finally returns the slot to the two-image reader even when compression
            // fails.
            image.close()
        }
    }

    /** Fallback: capture screen view via View.draw(). */
    private suspend fun captureFromView(): ByteArray? = withContext(Dispatchers.Main) {
        val activity = BaseComposeActivity.currentActivity?.get()
        if (activity != null) {
            try {
                val rootView = activity.window.decorView.rootView
                // Before layout the root view has zero size; createBitmap then throws and the
                // frame is skipped through the catch.
                val bitmap = Bitmap.createBitmap(rootView.width, rootView.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                rootView.draw(canvas)
                val out = java.io.ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
                bitmap.recycle()
                return@withContext out.toByteArray()
            } catch (e: Exception) {
                Log.e(TAG, "View capture failed", e)
                return@withContext null
            }
        }

        Log.w(TAG, "No current activity for screen capture")
        null
    }

    private suspend fun uploadFrame(frameBytes: ByteArray) {
        // Without a stored API key the frame is dropped silently and the loop continues.
        val apiKey = keyStore.getApiKey() ?: return

        val requestBody = frameBytes.toRequestBody("image/jpeg".toMediaType())
        val part = MultipartBody.Part.createFormData("frame", "frame.jpg", requestBody)

        try {
            val response = terminalService.uploadScreenFrame(apiKey, part)
            if (!response.isSuccessful) {
                Log.w(TAG, "Frame upload failed: ${response.code()}")
                // 400 means no active session — stop capturing
                if (response.code() == 400) {
                    Log.w(TAG, "No active remote session, stopping capture")
                    stop()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Frame upload error", e)
        }
    }

    // --- Gesture injection ---

    /**
     * Get the topmost visible root view using WindowManagerGlobal reflection.
     * This finds Dialog views above the Activity decor view.
     * Falls back to decorView if reflection fails.
     */
    private fun getTopmostRootView(activity: Activity): View {
        try {
            val wmgClass = Class.forName("android.view.WindowManagerGlobal")
            val getInstanceMethod = wmgClass.getMethod("getInstance")
            val wmg = getInstanceMethod.invoke(null)
            val mViewsField = wmgClass.getDeclaredField("mViews")
            mViewsField.isAccessible = true
            val views = mViewsField.get(wmg) as? ArrayList<*>
            // With a single window the decor view is used directly; the last entry is taken as the
            // window added most recently.
            if (views != null && views.size > 1) {
                val topView = views.last() as View
                if (topView.isAttachedToWindow) {
                    Log.d(TAG, "Using topmost window view (${views.size} windows)")
                    return topView
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not access topmost window via reflection", e)
        }
        return activity.window.decorView
    }

    /**
     * Dispatch a tap event at the given normalized coordinates (0.0-1.0).
     * Converts to device pixels and injects touch events into the topmost root view.
     */
    fun dispatchTap(normalizedX: Float, normalizedY: Float) {
        val activity = BaseComposeActivity.currentActivity?.get() ?: return
        val displayMetrics = activity.resources.displayMetrics
        // Coordinates are fractions of the display size: 0.5 on a 1080-pixel-wide screen gives x =
        // 540.
        val pixelX = normalizedX * displayMetrics.widthPixels
        val pixelY = normalizedY * displayMetrics.heightPixels

        mainHandler.post {
            try {
                val targetView = getTopmostRootView(activity)
                // Convert screen coordinates to view-local coordinates
                val viewLocation = IntArray(2)
                targetView.getLocationOnScreen(viewLocation)
                // Events are local to the target view: a dialog window at screen x = 100 turns 540
                // into 440.
                val localX = pixelX - viewLocation[0]
                val localY = pixelY - viewLocation[1]

                val downTime = SystemClock.uptimeMillis()
                val downEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, localX, localY, 0)
                // The up event is stamped 50 ms after down but both are dispatched at once; the
                // timestamp alone gives the tap a duration.
                val upEvent = MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, localX, localY, 0)
                targetView.dispatchTouchEvent(downEvent)
                targetView.dispatchTouchEvent(upEvent)
                downEvent.recycle()
                upEvent.recycle()
                Log.d(TAG, "Tap dispatched at screen ($pixelX, $pixelY) -> view ($localX, $localY)")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to dispatch tap", e)
            }
        }
    }

    /**
     * Dispatch a swipe gesture from (startX,startY) to (endX,endY) in normalized coordinates.
     * Duration defaults to 300ms.
     */
    fun dispatchSwipe(startX: Float, startY: Float, endX: Float, endY: Float, durationMs: Long = 300) {
        val activity = BaseComposeActivity.currentActivity?.get() ?: return
        val displayMetrics = activity.resources.displayMetrics
        val px1 = startX * displayMetrics.widthPixels
        val py1 = startY * displayMetrics.heightPixels
        val px2 = endX * displayMetrics.widthPixels
        val py2 = endY * displayMetrics.heightPixels

        // Runs as a coroutine rather than a posted Runnable so delay() spaces the moves without
        // blocking the main thread.
        serviceScope.launch(Dispatchers.Main) {
            try {
                val targetView = getTopmostRootView(activity)
                val viewLocation = IntArray(2)
                targetView.getLocationOnScreen(viewLocation)
                val lx1 = px1 - viewLocation[0]
                val ly1 = py1 - viewLocation[1]
                val lx2 = px2 - viewLocation[0]
                val ly2 = py2 - viewLocation[1]

                // One move per 16 ms, at least 5: 300 ms gives 18 moves, 50 ms gives 5. Real
                // duration is at least stepCount × 16 ms.
                val stepCount = (durationMs / 16).coerceAtLeast(5) // ~60fps
                val downTime = SystemClock.uptimeMillis()

                val downEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, lx1, ly1, 0)
                targetView.dispatchTouchEvent(downEvent)
                downEvent.recycle()

                for (i in 1..stepCount) {
                    delay(16)
                    // The last step has fraction 1, so the final move lands exactly on the end
                    // point before the up event.
                    val fraction = i.toFloat() / stepCount
                    val cx = lx1 + (lx2 - lx1) * fraction
                    val cy = ly1 + (ly2 - ly1) * fraction
                    val moveEvent = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, cx, cy, 0)
                    targetView.dispatchTouchEvent(moveEvent)
                    moveEvent.recycle()
                }

                val upEvent = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, lx2, ly2, 0)
                targetView.dispatchTouchEvent(upEvent)
                upEvent.recycle()
                Log.d(TAG, "Swipe dispatched from ($lx1,$ly1) to ($lx2,$ly2)")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to dispatch swipe", e)
            }
        }
    }

    /**
     * Set clipboard text and simulate a paste action
     * by sending Ctrl+V to the focused view.
     */
    fun dispatchText(text: String) {
        val activity = BaseComposeActivity.currentActivity?.get() ?: return
        mainHandler.post {
            try {
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Replaces whatever the clipboard held before; the paste only works if the focused
                // view handles Ctrl+V.
                clipboard.setPrimaryClip(ClipData.newPlainText("remote_input", text))

                // With nothing focused the key events go to the decor view.
                val targetView = activity.currentFocus ?: activity.window.decorView
                val downTime = SystemClock.uptimeMillis()
                val downEvent = KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V, 0, KeyEvent.META_CTRL_ON)
                val upEvent = KeyEvent(downTime, downTime + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_V, 0, KeyEvent.META_CTRL_ON)
                targetView.dispatchKeyEvent(downEvent)
                targetView.dispatchKeyEvent(upEvent)
                // Only the first 20 characters reach the log.
                Log.d(TAG, "Text dispatched via paste: ${text.take(20)}...")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to dispatch text", e)
            }
        }
    }

    /** Dispatch a BACK key event. */
    fun dispatchBack() {
        val activity = BaseComposeActivity.currentActivity?.get() ?: return
        mainHandler.post {
            try {
                val downTime = SystemClock.uptimeMillis()
                val downEvent = KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0)
                val upEvent = KeyEvent(downTime, downTime + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0)
                // Sent through the activity so its own back handling applies, not a single view's.
                activity.dispatchKeyEvent(downEvent)
                activity.dispatchKeyEvent(upEvent)
                Log.d(TAG, "Back button dispatched")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to dispatch back", e)
            }
        }
    }
}
