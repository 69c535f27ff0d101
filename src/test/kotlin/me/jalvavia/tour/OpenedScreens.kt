package me.jalvavia.tour

import org.junit.rules.ExternalResource
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * The screens a test opens, as a rule. Before each test a Compose dispatch lost between tests is run again, and frames
 * are drawn as the clock moves, so a screen that asks for frames without end (a popup polling its position, a progress
 * bar) cannot keep the looper from going idle. After it the screens are closed, so that no Compose frame is left
 * pending when Robolectric resets the main looper.
 */
class OpenedScreens(
    private val screens: MutableList<ActivityController<*>> = mutableListOf(),
) : ExternalResource(), MutableList<ActivityController<*>> by screens {
    override fun before() {
        Ui.resumeComposeDispatch()
        ShadowChoreographer.setPaused(true)
    }

    override fun after() {
        screens.forEach { it.pause().stop().destroy() }
        Ui.idle(1_000)
        ShadowChoreographer.setPaused(false)
    }
}
