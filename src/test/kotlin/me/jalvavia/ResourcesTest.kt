package me.jalvavia

import me.jalvavia.ui.common.Lucide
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

    @Test
    fun `every icon name draws its own glyph`() {
        val glyphs = Lucide.entries.map { it.icon }
        assertEquals("arrow-left", Lucide.ArrowLeft.icon.name)
        assertEquals(Lucide.entries.size, glyphs.map { it.root }.distinct().size)
    }
}
