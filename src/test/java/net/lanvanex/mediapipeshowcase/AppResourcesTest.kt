package net.lanvanex.mediapipeshowcase

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppResourcesTest {
    @Test
    fun packagedResourcesKeepTheCommittedIds() {
        val context = RuntimeEnvironment.getApplication()
        assertNotNull(context.getDrawable(R.drawable.ic_launcher))
        assertEquals("AppTheme", context.resources.getResourceEntryName(R.style.AppTheme))
        assertEquals(R.style.AppTheme, context.applicationInfo.theme)
    }
}
