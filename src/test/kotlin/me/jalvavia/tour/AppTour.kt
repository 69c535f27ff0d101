package me.jalvavia.tour

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import java.io.File
import me.jalvavia.util.network.NetworkStatus
import me.jalvavia.util.network.NetworkStatusManager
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

/**
 * The start command's launcher: runs the app as a headless device. It starts the stand-in backend,
 * launches the manifest's launcher activity and follows a script (-Dtour.script, one step a line):
 *   shot NAME.png | click TEXT | type TEXT [> FIELD] | submit [FIELD] | tap X Y | wait MS | waitfor TEXT | back | dump
 * writing the screenshots and the text dumps into -Dtour.out (default target/tour-out).
 * Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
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
        val start = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity = launch(start.component!!.className, start)
        var dumps = 0
        for (raw in script) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val (cmd, arg) = line.substringBefore(' ') to line.substringAfter(' ', "")
            activity = follow(activity)
            println("tour> $line")
            when (cmd) {
                "shot" -> Ui.screenshot(File(out, arg))
                "click" -> Ui.click(arg)
                "type" -> Ui.type(arg.substringBefore(" > "), arg.substringAfter(" > ", "").ifEmpty { null })
                "submit" -> Ui.submit(arg.ifEmpty { null })
                "tap" -> Ui.tapAt(arg.substringBefore(' ').toFloat(), arg.substringAfter(' ').toFloat())
                "wait" -> { val end = System.currentTimeMillis() + arg.toLong(); while (System.currentTimeMillis() < end) { Thread.sleep(50); Ui.idle(100) } }
                "waitfor" -> check(Ui.waitFor(arg)) { "\"$arg\" did not show: ${Ui.allTexts()}" }
                "back" -> (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed().also { Ui.idle() }
                "dump" -> File(out, "dump-${++dumps}.txt").writeText(Ui.dump().also { println(it) })
                else -> error("Unknown step: $line")
            }
        }
    }

    private val controllers = mutableMapOf<Activity, ActivityController<out Activity>>()

    /** Starts an activity through its whole lifecycle up to resumed, as the system would. */
    @Suppress("UNCHECKED_CAST")
    private fun launch(name: String, intent: Intent): Activity {
        val controller = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
        return controller.get().also { controllers[it] = controller }
    }

    /** The activity that the last one started, the one under it pausing; a finished one is destroyed and
     *  the one under it resumes. Intents for other apps (system settings and the like) are passed over. */
    private fun follow(current: Activity): Activity {
        var top = current
        while (true) {
            // Robolectric hands the started intents back last first; they are launched in the order started.
            val started = generateSequence { shadowOf(top).nextStartedActivity }.toList().asReversed()
            if (started.isEmpty()) break
            for (next in started) {
                val name = next.component?.takeIf { it.packageName == top.packageName }?.className ?: continue
                val previous = top
                if (!previous.isFinishing) controllers[previous]?.pause()
                top = launch(name, next)
                if (previous.isFinishing) controllers.remove(previous)?.pause()?.stop()?.destroy()
                Ui.idle()
            }
        }
        while (top.isFinishing && controllers.size > 1) {
            controllers.remove(top)?.pause()?.stop()?.destroy()
            top = controllers.keys.last()
            controllers[top]?.resume()
            Ui.idle()
        }
        return top
    }
}
