package me.jalvavia.tour

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import java.io.File
import me.jalvavia.JalvaViaApplication
import me.jalvavia.ui.reports.ShadowPdfDocument
import me.jalvavia.ui.reports.ShadowPdfRenderer
import me.jalvavia.ui.reports.ShadowPdfRendererPage
import me.jalvavia.util.network.NetworkStatus
import me.jalvavia.util.network.NetworkStatusManager
import me.jalvavia.util.printer.PrinterErrorKind
import me.jalvavia.util.printer.PrinterResult
import me.jalvavia.util.printer.ThermalPrinterInterface
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowStatFs

/**
 * The start command's launcher: runs the app as a headless device. It starts the stand-in backend,
 * launches the manifest's launcher activity and follows a script (-Dtour.script, one step a line):
 *   shot NAME.png | click TEXT | tap X Y | type TEXT [> FIELD] | submit [FIELD] | wait MS | waitfor TEXT | scroll | back |
 *   dump | printer fault|ok
 * writing the screenshots and the text dumps into -Dtour.out (default target/tour-out). The host's stand-ins:
 * PDFs (stubs/host), a device's disk (nearly full with -Dtour.lowStorage=true), a printer that can jam, and a user
 * who declines the activities of other apps that the app starts for a result (the others are printed, action and data).
 * Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-mdpi", shadows = [ShadowPdfDocument::class, ShadowPdfRenderer::class, ShadowPdfRendererPage::class])
class AppTour {
    companion object {
        /** Before the application object is made: it builds its API client, with the server's URL, on start. */
        @BeforeClass @JvmStatic
        fun backend() {
            StubBackend.start(mqttPort = System.getProperty("tour.mqttPort")?.toInt() ?: 0)
        }
    }

    @Test
    fun tour() {
        val script = System.getProperty("tour.script")?.let { File(it).readLines() } ?: listOf("wait 2000", "shot start.png", "dump")
        val out = File(System.getProperty("tour.out") ?: "target/tour-out").apply { mkdirs() }
        val app = RuntimeEnvironment.getApplication()
        // Online, as a device on a working network: Robolectric's network has neither INTERNET nor VALIDATED.
        NetworkStatusManager.updateNetworkStatus(NetworkStatus.AVAILABLE, "host network")
        // Frames drawn as the clock moves, as the tests have them: an open menu's popup asks for a frame on every
        // frame, and unpaused, Robolectric's idle loop would follow them without end.
        ShadowChoreographer.setPaused(true)
        // A device's disk of 32 GB, 20 GB free (200 MB when nearly full): Robolectric reports 0 of 0 bytes.
        val free = if (System.getProperty("tour.lowStorage").toBoolean()) 51_200 else 5_242_880
        ShadowStatFs.registerStats(app.dataDir, 8_388_608, free, free)
        val start = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        launch(start.component!!.className, start)
        var dumps = 0
        for (raw in script) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val (cmd, arg) = line.substringBefore(' ') to line.substringAfter(' ', "")
            val activity = follow()
            println("tour> $line")
            when (cmd) {
                "shot" -> Ui.screenshot(File(out, arg))
                "click" -> Ui.click(arg)
                "tap" -> arg.split(' ').map { it.toFloat() }.let { (x, y) -> Ui.tap(x, y) }
                "type" -> Ui.type(arg.substringBefore(" > "), arg.substringAfter(" > ", "").ifEmpty { null })
                "submit" -> Ui.submit(arg.ifEmpty { null })
                "wait" -> { val end = System.currentTimeMillis() + arg.toLong(); while (System.currentTimeMillis() < end) { Thread.sleep(50); Ui.idle(100); follow() } }
                "waitfor" -> check(Ui.waitFor(arg) { follow() }) { "\"$arg\" did not show: ${Ui.allTexts()}" }
                "scroll" -> Ui.scroll()
                "back" -> back(activity as ComponentActivity)
                "dump" -> File(out, "dump-${++dumps}.txt").writeText(Ui.dump().also { println(it) })
                "printer" -> printer(arg)
                else -> error("Unknown step: $line")
            }
        }
    }

    /** The device's printer as a user meets it: `printer fault` jams it (each job is refused), `printer ok` clears it
     *  (the hardware layer's printer again; the print queue finds out on its own next drain). */
    private fun printer(state: String) {
        val app = RuntimeEnvironment.getApplication() as JalvaViaApplication
        when (state) {
            "fault" -> app.thermalPrinter.setPrinterImplementation(Jammed)
            "ok" -> app.thermalPrinter.setPrinterImplementation(app.hardwareManager.printer!!)
            else -> error("Unknown printer state: $state")
        }
    }

    /** A jammed printer: it answers, and refuses every job. */
    internal object Jammed : ThermalPrinterInterface {
        private val refused = PrinterResult.Error("Papir se zaglavio", PrinterErrorKind.GENERIC)
        override val printerName = "Zaglavljen štampač"
        override suspend fun checkStatus() = PrinterResult.Success
        override suspend fun initialize() = PrinterResult.Success
        override suspend fun printText(text: String, fontSize: Int, bold: Boolean) = refused
        override suspend fun printBitmap(bitmap: Bitmap) = refused
        override suspend fun feedPaper(dots: Int) = refused
        override suspend fun setGrayLevel(level: Int) = PrinterResult.Success
    }

    /** Back as the device's back key: to the top window when it is a dialog, a sheet or a menu, else to [activity]. */
    private fun back(activity: ComponentActivity) {
        val (top, params) = Ui.visible().last()
        if (params?.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) activity.onBackPressedDispatcher.onBackPressed()
        else listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        Ui.idle()
    }

    private val controllers = mutableMapOf<Activity, ActivityController<out Activity>>()

    private fun Activity.at(state: Lifecycle.State) = (this as ComponentActivity).lifecycle.currentState.isAtLeast(state)

    /** Starts an activity through its whole lifecycle up to resumed, as the system would: the one beneath it is
     *  paused first and stopped once the new one is resumed. */
    @Suppress("UNCHECKED_CAST")
    private fun launch(name: String, intent: Intent): Activity {
        val beneath = controllers.filterKeys { it.at(Lifecycle.State.RESUMED) }.values.onEach { it.pause() }
        val controller = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
        beneath.forEach { it.stop() }
        return controller.get().also { controllers[it] = controller }
    }

    /** Starts the activities that the app started and destroys the finished ones (their windows go), resuming the
     *  one on top again; returns it. Intents for other apps (the dialer, mail, maps) are passed over and printed;
     *  one started for a result is answered as a user who declines (RESULT_CANCELED). */
    private fun follow(): Activity {
        while (true) {
            val top = top()
            // Robolectric hands them back newest first, each also with its request code (-1 when not started for a
            // result); a device stacks them in the order they were started.
            val started = generateSequence { shadowOf(top).nextStartedActivityForResult?.also { shadowOf(top).nextStartedActivity } }
                .toList().asReversed()
            if (started.isEmpty()) break
            for (next in started) {
                val name = next.intent.component?.takeIf { it.packageName == top.packageName }?.className
                if (name != null) start(name, next.intent)
                else if (next.requestCode >= 0) shadowOf(top).receiveResult(next.intent, Activity.RESULT_CANCELED, null)
                else println("tour: passed over, for another app: ${next.intent.action} ${next.intent.data}")
                Ui.idle()
            }
        }
        // As the system: the finished one is paused, the one on top again restarted and resumed, then the finished stopped.
        val finished = controllers.keys.filter { it.isFinishing }.map { controllers.remove(it)!! }
        finished.filter { it.get().at(Lifecycle.State.RESUMED) }.forEach { it.pause() }
        val top = top()
        if (!top.at(Lifecycle.State.RESUMED)) controllers[top]!!.apply { if (!top.at(Lifecycle.State.STARTED)) restart() }.resume()
        finished.forEach { it.apply { if (get().at(Lifecycle.State.STARTED)) stop() }.destroy() }
        return top
    }

    /** As the system starts one: CLEAR_TASK ends the others; CLEAR_TOP ends those above one of the same class,
     *  which with SINGLE_TOP takes the intent itself. */
    private fun start(name: String, intent: Intent) {
        val stack = controllers.keys.filterNot { it.isFinishing }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.forEach { it.finish() }
        val existing = stack.lastOrNull { it.javaClass.name == name }
        if (existing != null && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            stack.drop(stack.indexOf(existing) + 1).forEach { it.finish() }
            if (intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) return run { controllers[existing]!!.newIntent(intent) }
            existing.finish()
        }
        launch(name, intent)
    }

    private fun top(): Activity {
        val windows = Ui.windows().map { it.first }
        return controllers.keys.maxByOrNull { windows.indexOf(it.window.decorView) } ?: error("No activity left")
    }
}
