package net.lanvanex.mediapipeshowcase

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FrameDecodingTest {
    private fun assertBox(expected: List<Float>, actual: FrameGeometry) =
        assertEquals(expected, listOf(actual.left, actual.top, actual.width, actual.height).map { Math.round(it * 1000) / 1000f })

    @Test
    fun fitLetterboxesAndMirrors() {
        val wide = FrameGeometry.fit(640, 480, 192, 192)
        assertBox(listOf(0f, 24f, 192f, 144f), wide)
        assertBox(listOf(24f, 0f, 144f, 192f), FrameGeometry.fit(480, 640, 192, 192))
        assertEquals(38.4f, wide.x(0.2f, mirrored = false), 0.001f)
        assertEquals(153.6f, wide.x(0.2f, mirrored = true), 0.001f)
        assertThrows(IllegalArgumentException::class.java) { FrameGeometry.fit(0, 480, 192, 192) }
    }

    /** All 17 keypoints at the model input's centre with score 0.9, then the given changes. */
    private fun decode(vararg changes: Pair<Int, Pair<Float, Float>>, keep: (Int) -> Boolean = { true }): Detection {
        val values = FloatArray(MoveNetOutput.KEYPOINTS * 3) { if (it % 3 == 2) (if (keep(it / 3)) 0.9f else 0f) else 0.5f }
        changes.forEach { (index, yScore) -> values[index * 3] = yScore.first; values[index * 3 + 2] = yScore.second }
        return MoveNetOutput.decode(values, FrameGeometry.fit(640, 480, 192, 192))
    }

    @Test
    fun moveNetDecodingHidesUnreliablePointsAndNeedsATrunk() {
        val detection = decode(0 to (0.1f to 0.9f), 1 to (0.5f to 0.2f))
        val points = detection.subjects.single()
        assertEquals(17, points.size)
        assertEquals(listOf(false, false, true), points.take(3).map { it.visible })
        assertEquals(0.5f, points[2].x, 0.0001f)
        assertEquals(0.5f, points[2].y, 0.0001f)
        assertEquals(listOf("MoveNet Lightning · 15/17 visible"), detection.labels)

        assertEquals(Detection(emptyList(), emptyList()), decode { it == 5 || it == 0 })
        assertEquals(Detection(emptyList(), emptyList()), decode { it !in listOf(5, 6, 11, 12) })
    }

    @Test
    fun markerTrackerSortsTagsAndFailsOnceClosed() {
        val tracker = OpenCvMarkerTracker(RuntimeEnvironment.getApplication())
        val detection = tracker.detect(TestFrames.tags(7, 3))
        assertEquals(listOf("AprilTag 36h11 ID 3", "AprilTag 36h11 ID 7"), detection.labels)
        assertEquals(listOf(4, 4), detection.subjects.map { it.size })
        // Tag 3 was drawn in the right-hand slot.
        assert(detection.subjects[0].all { it.x > 0.5f } && detection.subjects[1].all { it.x < 0.5f })
        tracker.close()
        val error = assertThrows(IllegalStateException::class.java) { tracker.detect(TestFrames.tags(3)) }
        assertEquals("OpenCV marker tracker is closed", error.message)
    }
}
