package me.jalvavia.tour

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * Drives the app's Compose screens under Robolectric as a person would: reads the texts on all
 * windows (activity and dialogs), clicks by text with real touch events, types into fields and
 * takes screenshots. Shared by the tests and the AppTour launcher.
 */
object Ui {
    data class Found(val root: ViewRootForTest, val node: SemanticsNode)

    fun idle(ms: Long = 100) {
        val looper = shadowOf(Looper.getMainLooper())
        if (windows().none { it.second?.type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL }) {
            looper.idleFor(Duration.ofMillis(ms))
        } else {
            // An open popup (a menu) follows its anchor frame after frame, and every frame moves the clock
            // on, so idling until nothing is due would never end: tasks run one by one up to the end of [ms].
            val end = SystemClock.uptimeMillis() + ms
            while (true) {
                val next = looper.nextScheduledTaskTime
                if (next.toMillis() > end || next.isZero && looper.isIdle) break
                looper.runOneTask()
            }
            if (SystemClock.uptimeMillis() < end) ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()))
        }
        // Robolectric draws nothing, and Compose re-measures changed content from its draw pass.
        windows().forEach { (view, _) -> composeRoots(view).forEach { it.measureAndLayoutForTest() } }
    }

    /**
     * Robolectric empties the main looper and the choreographer's queues between tests. A Compose dispatch queued at
     * that moment (a state written by a background thread) is lost, and Compose, which keeps one queued at a time, then
     * waits for it for the rest of the JVM: no screen recomposes. Runs the lost dispatch, as its message would have.
     */
    fun resumeComposeDispatch() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        val callback = dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher)
        (callback as Choreographer.FrameCallback).doFrame(System.nanoTime())
    }

    /** The windows on screen, lowest first, with their layout parameters: an activity's dialogs and popups stand
     *  over its own window, as the window manager keeps them by the activity's token, whenever they were added. */
    @Suppress("UNCHECKED_CAST")
    fun windows(): List<Pair<View, WindowManager.LayoutParams?>> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        fun field(name: String) = global.getDeclaredField(name).apply { isAccessible = true }.get(instance) as List<Any>
        val views = field("mViews") as List<View>
        val params = field("mParams") as List<WindowManager.LayoutParams>
        val shown = views.mapIndexed { i, v -> v to params.getOrNull(i) }.filter { it.first.isShown }
        return shown.sortedBy { w -> shown.indexOfFirst { it.second?.token == w.second?.token } }
    }

    /** What a person sees: the top activity's window with the dialogs and popups over it. */
    fun visible(): List<Pair<View, WindowManager.LayoutParams?>> = windows().let { w ->
        w.drop(w.indexOfLast { it.second?.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION }.coerceAtLeast(0))
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun nodes(): List<Found> = visible().flatMap { composeRoots(it.first) }.flatMap { root ->
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        walk(root.semanticsOwner.rootSemanticsNode).map { Found(root, it) }
    }

    fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** Every text on screen, in window order (the topmost dialog last). */
    fun allTexts(): List<String> = nodes().flatMap { texts(it.node) }

    /** The node showing [text]: an exact match first, else one that contains it; the topmost wins. */
    fun find(text: String): Found? {
        val all = nodes()
        return all.lastOrNull { f -> texts(f.node).any { it == text } }
            ?: all.lastOrNull { f -> texts(f.node).any { it.contains(text, ignoreCase = true) } }
    }

    fun has(text: String) = find(text) != null

    fun click(text: String) {
        val found = find(text) ?: error("No \"$text\" on screen: ${allTexts()}")
        tap(found)
    }

    fun tap(found: Found) = found.node.boundsInRoot.center.let { tap(found.root.view, it.x, it.y) }

    /** A touch at [x], [y] of the topmost window, as in the dump's bounds. */
    fun tap(x: Float, y: Float) = tap(windows().flatMap { composeRoots(it.first) }.last().view, x, y)

    private fun tap(view: View, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
            idle(50)
        }
        idle()
    }

    /** A finger pulls down from [found], 400 px in 20 steps, as on a list to refresh it. */
    fun pullDown(found: Found) {
        val at = found.node.boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        for (step in 0..20) {
            val action = when (step) { 0 -> MotionEvent.ACTION_DOWN; 20 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, at.y + step * 20f, 0).also { found.root.view.dispatchTouchEvent(it) }.recycle()
            idle(16)
        }
    }

    /** Types into the field labelled or showing [field], or into the first empty field when null. */
    fun type(value: String, field: String? = null) {
        val editable = nodes().filter { it.node.config.getOrNull(SemanticsActions.SetText) != null }
        val target = if (field == null) editable.firstOrNull { it.node.config.getOrNull(SemanticsProperties.EditableText).isNullOrEmpty() } ?: editable.firstOrNull()
        else editable.lastOrNull { f -> texts(f.node).any { it.contains(field, ignoreCase = true) } } ?: underLabel(editable, field)
        target ?: error("No field ${field ?: ""} on screen: ${allTexts()}")
        target.node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
    }

    /** Submits the field showing [field] (the first field when null) as its keyboard action or a scanner's Enter does. */
    fun submit(field: String? = null) {
        val fields = nodes().filter { it.node.config.getOrNull(SemanticsActions.OnImeAction) != null }
        val target = if (field == null) fields.firstOrNull() else fields.lastOrNull { f -> texts(f.node).any { it.contains(field, ignoreCase = true) } }
        target ?: error("No field ${field ?: ""} on screen: ${allTexts()}")
        target.node.config[SemanticsActions.OnImeAction].action?.invoke()
        idle()
    }

    /** Scrolls the topmost scrollable content down by its own height, as a swipe up would. */
    fun scroll() {
        val found = nodes().lastOrNull { it.node.config.getOrNull(SemanticsActions.ScrollBy) != null } ?: error("Nothing to scroll: ${allTexts()}")
        found.node.config[SemanticsActions.ScrollBy].action?.invoke(0f, found.node.boundsInRoot.height)
        idle()
    }

    /** The field right under the label above it that contains [label] (a form whose labels sit over their fields). */
    private fun underLabel(editable: List<Found>, label: String): Found? {
        val shown = nodes().lastOrNull { f -> f !in editable && texts(f.node).any { it.contains(label, ignoreCase = true) } } ?: return null
        val over = shown.node.boundsInRoot
        return editable.filter { it.root == shown.root && it.node.boundsInRoot.top >= over.bottom - 1 &&
            it.node.boundsInRoot.left < over.right && it.node.boundsInRoot.right > over.left }
            .minByOrNull { it.node.boundsInRoot.top }
    }

    /** Waits up to [ms] for [text] to show, idling the main looper (and real time for I/O) and running [between]. */
    fun waitFor(text: String, ms: Long = 10_000, between: () -> Unit = {}): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (has(text)) return true
            Thread.sleep(50)
            idle(200)
            between()
        }
        return has(text)
    }

    /** All windows drawn into one picture; a dialog over its dim, a popup (a menu) at its place, as on a device. */
    fun screenshot(file: File) {
        val wins = visible()
        val base = wins.firstOrNull()?.first ?: error("No window")
        val bmp = Bitmap.createBitmap(base.width.coerceAtLeast(1), base.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        wins.forEach { (view, params) ->
            if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            // A popup is placed at its offset from the top left; other windows are centred.
            val atOffset = params != null && params.gravity == Gravity.START or Gravity.TOP
            canvas.save()
            if (params != null && params.gravity == Gravity.START or Gravity.TOP) canvas.translate(params.x.toFloat(), params.y.toFloat())
            else canvas.translate(((bmp.width - view.width) / 2f).coerceAtLeast(0f), ((bmp.height - view.height) / 2f).coerceAtLeast(0f))
            view.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The nodes that show a text, and the clickable ones with no text within, each with its bounds. */
    fun dump(): String = nodes().mapNotNull { f ->
        fun textless(n: SemanticsNode): Boolean = texts(n).isEmpty() && n.children.all { textless(it) }
        val b = f.node.boundsInRoot
        val label = texts(f.node).joinToString(" | ").ifEmpty {
            if (f.node.config.getOrNull(SemanticsActions.OnClick) != null && textless(f.node)) "(clickable)" else return@mapNotNull null
        }
        "$label  [${b.left.toInt()},${b.top.toInt()},${b.right.toInt()},${b.bottom.toInt()}]"
    }.joinToString("\n")
}
