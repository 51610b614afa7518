package net.lanvanex.mediapipeshowcase

import android.media.MediaMetadataRetriever
import android.net.Uri
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReplayAnalyzerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val uri = Uri.parse("content://videos/long.mp4")
    private val source = DataSource.toDataSource(context, uri)

    private fun metadata(key: Int, value: String) = ShadowMediaMetadataRetriever.addMetadata(source, key, value)

    /** Small black frames every 100 ms of the first 30 s. */
    private fun addFrames() {
        for (timeMs in 0L until 30_000L step 100) {
            ShadowMediaMetadataRetriever.addScaledFrame(source, timeMs * 1000, 64, 64, TestFrames.frame(64, 48))
        }
    }

    @Test
    fun longVideoIsCutAt30sAndCancelStops() {
        metadata(MediaMetadataRetriever.METADATA_KEY_DURATION, "45000")
        metadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64")
        metadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48")
        addFrames()
        val cancelled = AtomicBoolean(false)
        assertThrows(CancellationException::class.java) {
            ReplayAnalyzer.analyze(context, uri, cancelled) { cancelled.set(true) }
        }

        addFrames() // the cancelled run recycled its frame
        val progress = ArrayList<Int>()
        val result = ReplayAnalyzer.analyze(context, uri, AtomicBoolean(false)) { progress += it }
        assertEquals(300, result.samples.size)
        assertEquals(29_900L, result.samples.last().timeMs)
        assertEquals(30_000L to 45_000L, result.durationMs to result.sourceDurationMs)
        assertEquals(100, progress.last())
    }

    @Test
    fun videoWithoutATrackIsRefused() {
        metadata(MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        val error = assertThrows(IllegalStateException::class.java) {
            ReplayAnalyzer.analyze(context, uri, AtomicBoolean(false))
        }
        assertEquals("This file has no video track", error.message)
    }
}
