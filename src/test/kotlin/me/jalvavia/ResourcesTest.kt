package me.jalvavia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun `resources are found by the ids of the committed R`() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("JalvaVia", context.getString(R.string.app_name))
        assertEquals(12, context.resources.getStringArray(R.array.months_short).size)
        assertNotNull(context.getDrawable(R.drawable.atlas_poslogo))
    }
}
