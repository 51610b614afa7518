package net.lanvanex.mediapipeshowcase

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SwingRulesTest {
    /** Shoulders 0.2 apart at y 0.3; the wrist one span below them unless given. */
    private fun arm(wristX: Float, wristY: Float = 0.5f, span: Float = 0.2f) =
        ReplayArm(Point(0.5f - span / 2, 0.3f, true), Point(0.5f + span / 2, 0.3f, true), Point(wristX, wristY, true))

    private fun rest(from: Long, to: Long, x: Float, y: Float = 0.5f) = (from..to step 50).map { it to arm(x, y) }

    /** Two frames 50 ms apart, each moving the wrist 0.4 spans (8 spans/s). */
    private fun burst(at: Long, x: Float, y: Float = 0.5f) = listOf(at to arm(x + 0.08f, y), at + 50 to arm(x + 0.16f, y))

    private fun swings(frames: List<Pair<Long, ReplayArm?>>): List<Long> {
        val detector = ReplaySwingDetector()
        return frames.filter { (time, arm) -> detector.process(time, arm) }.map { it.first }
    }

    private val swing = rest(0, 250, 0.5f) + burst(300, 0.5f)

    @Test
    fun swingDetectorNeedsARestBelowTheShouldersAndAPause() {
        assertEquals(listOf(350L), swings(swing))
        assertEquals(emptyList<Long>(), swings(rest(0, 250, 0.5f, y = 0.1f) + burst(300, 0.5f, y = 0.1f)))
        val again = rest(400, 650, 0.66f) + burst(700, 0.66f) + rest(800, 1000, 0.82f) + burst(1050, 0.82f)
        assertEquals(listOf(350L, 1100L), swings(swing + again))
        // A repeated timestamp is ignored even though its wrist is far away.
        assertEquals(listOf(350L), swings(swing.take(6) + (250L to arm(5f)) + swing.drop(6)))
    }

    @Test
    fun swingDetectorResetsOnGapsJumpsAndBadSpans() {
        // Each frame after the rest would fire without its reset.
        assertEquals(emptyList<Long>(), swings(rest(0, 250, 0.5f) + (500L to arm(0.9f))))
        assertEquals(emptyList<Long>(), swings(rest(0, 250, 0.5f) + (300L to arm(0.9f)) + burst(350, 0.9f)))
        val badSpan = rest(0, 100, 0.5f) + (150L to arm(0.5f, wristY = 1.1f, span = 0.8f)) + rest(200, 250, 0.5f)
        assertEquals(emptyList<Long>(), swings(badSpan + burst(300, 0.5f)))
    }

    /** A subject whose point i lies at (i / 100, i / 100). */
    private val subject = List(33) { Point(it / 100f, it / 100f, true) }

    @Test
    fun armTakesEachModesLandmarks() {
        val detection = Detection(listOf(subject), listOf(""))
        assertEquals(ReplayArm(subject[11], subject[12], subject[16]), ReplayArm.from(detection, DemoMode.POSE, true))
        assertEquals(subject[15], ReplayArm.from(detection, DemoMode.POSE, false)?.wrist)
        assertEquals(ReplayArm(subject[5], subject[6], subject[10]), ReplayArm.from(detection, DemoMode.MOVENET, true))
        assertEquals(subject[9], ReplayArm.from(detection, DemoMode.MOVENET, false)?.wrist)
        assertNull(ReplayArm.from(Detection(emptyList(), emptyList()), DemoMode.POSE, true))
        val hidden = subject.toMutableList().apply { this[16] = this[16].copy(visible = false) }
        assertNull(ReplayArm.from(Detection(listOf(hidden), listOf("")), DemoMode.POSE, true))
    }

    @Test
    fun eventsUseTheModesDetectorAndAreScoredGreedily() {
        fun pose(arm: ReplayArm) =
            List(33) { Point(0f, 0f, true) }.toMutableList().apply { this[11] = arm.leftShoulder; this[12] = arm.rightShoulder; this[16] = arm.wrist }
        val empty = Detection(emptyList(), emptyList())
        val result = ReplayResult(400, 400, swing.map { (time, arm) -> ReplaySample(time, Detection(listOf(pose(arm)), listOf("")), empty, 0, 0) })
        assertEquals(listOf(350L), result.events(DemoMode.POSE, rightHand = true))
        assertEquals(emptyList<Long>(), result.events(DemoMode.MOVENET, rightHand = true))

        val score = ReplayScore.compare(listOf(3000, 1100, 900, 5250), listOf(5000, 1000, 2000))
        assertEquals(ReplayScore(matched = 2, missed = 1, extra = 2, offsetsMs = listOf(-100L, 250L)), score)
    }

    @Test
    fun timelineTapSeeksToTheTimeUnderIt() {
        val timeline = ReplayTimeline(RuntimeEnvironment.getApplication())
        val labelWidth = 88f * timeline.resources.displayMetrics.density
        timeline.layout(0, 0, 1000, 90)
        timeline.durationMs = 10_000
        val seeks = ArrayList<Long>()
        timeline.onSeek = { seeks += it }
        for (x in listOf(labelWidth + (1000 - labelWidth) / 2, 10f, 2000f)) {
            timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 40f, 0))
            timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 40f, 0))
        }
        assertEquals(listOf(5000L, 0L, 10_000L), seeks)
    }
}
