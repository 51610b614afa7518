package net.lanvanex.mediapipeshowcase

import android.graphics.Bitmap
import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private fun show(mode: DemoMode, frame: Bitmap): List<String> {
        TestFrames.frontCamera()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.modes.check(mode.ordinal + 1)
        assertEquals(mode.title, activity.modeTitle.text.toString())
        assertEquals(mode.instruction, activity.instruction.text.toString())
        return TestFrames.feed(activity, frame)
    }

    @Test
    fun handsModeShowsBothHands() = assertEquals(
        listOf("Left hand · 100%", "Right hand · 100%"),
        show(DemoMode.HANDS, TestFrames.frame(640, 480, Rect(60, 100, 160, 400), Rect(400, 200, 600, 300))),
    )

    @Test
    fun poseModeShowsTheBody() =
        assertEquals(listOf("Body pose · 33 landmarks"), show(DemoMode.POSE, TestFrames.pose()))

    @Test
    fun gesturesModeNamesTheGesture() = assertEquals(
        listOf("Open Palm · 100%", "Closed Fist · 100%"),
        show(DemoMode.GESTURES, TestFrames.frame(640, 480, Rect(60, 100, 160, 400), Rect(400, 200, 600, 300))),
    )

    @Test
    fun moveNetModeShowsTheKeypoints() =
        assertEquals(listOf("MoveNet Lightning · 17/17 visible"), show(DemoMode.MOVENET, TestFrames.pose()))

    @Test
    fun markersModeShowsTagIds() =
        assertEquals(listOf("AprilTag 36h11 ID 3", "AprilTag 36h11 ID 7"), show(DemoMode.MARKERS, TestFrames.tags(7, 3)))

    @Test
    fun blackFrameShowsTheEmptyLabel() =
        assertEquals(listOf(DemoMode.MOVENET.emptyLabel), show(DemoMode.MOVENET, TestFrames.frame(640, 480)))
}
