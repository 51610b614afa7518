package net.lanvanex.mediapipeshowcase

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReplayActivityTest {
    private val uri = Uri.parse("content://videos/swing.mp4")
    private val source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri)

    /** Opens the replay screen and picks the video, as the document picker answers. */
    private fun pickVideo(): ReplayActivity {
        val activity = Robolectric.buildActivity(ReplayActivity::class.java).setup().get()
        activity.pick.performClick()
        val request = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertEquals("video/*", request.intent.type)
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, Intent().setData(uri))
        return activity
    }

    /** The wrist rests below the shoulders for a second, then swings 150 px sideways at 1000 ms. */
    private fun addFrame(timeMs: Long) = ShadowMediaMetadataRetriever.addScaledFrame(
        source, timeMs * 1000, 640, 640, TestFrames.pose(if (timeMs < 1000) 300 else 450),
    )

    @Test
    fun swingVideoIsAnalysedAndScored() {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480")
        for (timeMs in 0L until 2000L step 100) addFrame(timeMs)
        val activity = pickVideo()
        TestFrames.waitFor { activity.result != null }
        assertEquals("Analysed 20 frames", activity.status.text.toString())
        assertEquals(listOf(1000L), activity.timeline.mediaPipeEvents)
        assertEquals(listOf(1000L), activity.timeline.moveNetEvents)

        addFrame(1000) // the analysis recycled its frames; the decoder hands out a new one
        activity.seek.progress = 10
        TestFrames.waitFor { activity.frameOverlay.lines.size == 2 }
        assertEquals(listOf("Body pose · 33 landmarks", "MoveNet Lightning · 17/17 visible"), activity.frameOverlay.lines)
        activity.mark.performClick()
        assertEquals(listOf(1000L), activity.timeline.references)
        val scores = activity.scores.text.lines()
        assert(scores[0].startsWith("MediaPipe: 1 matched, 0 missed, 0 extra, mean offset 0 ms · ")) { scores[0] }
        assert(scores[1].startsWith("MoveNet: 1 matched, 0 missed, 0 extra, mean offset 0 ms · ")) { scores[1] }
    }

    @Test
    fun videoWithoutDurationShowsTheError() {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
        val activity = pickVideo()
        TestFrames.waitFor { activity.status.text.toString() == "This file has no readable video duration" }
    }
}
