/*
 * Detects arm swings frame by frame from a wrist and both shoulders, expressing the wrist relative
 * to the shoulder midpoint in units of shoulder span. process needs strictly rising timestamps and
 * returns true only on the frame where a swing is recognised. The detector arms after 200 ms of
 * slow wrist motion below the shoulders and at least 650 ms after the last swing. A swing is a
 * burst at 6 or more spans per second whose travel reaches 0.43 spans. A missing pose, a bad span,
 * a gap, or a jump above 30 spans per second clears the motion state.
 */
package net.lanvanex.mediapipeshowcase

import kotlin.math.hypot

/**
 * Event-based swing detector working on the wrist position relative to the
 * shoulders. After a swing the wrist has to rest below the shoulders again
 * before the detector re-arms.
 */
internal class ReplaySwingDetector {
    private var previousX = 0f
    private var previousY = 0f
    private var haveWrist = false
    private var armed = false
    private var quietSince: Long? = null
    private var motionStarted: Long? = null
    private var travel = 0f
    private var lastSwing = Long.MIN_VALUE
    private var previousTime = Long.MIN_VALUE

    fun process(timestampMs: Long, sample: ReplayArm?): Boolean {
        // Repeated or earlier timestamps are ignored and leave all state untouched.
        if (timestampMs <= previousTime) return false
        // The first call gets 0 here, which the 1..200 check below treats as a fresh start.
        val elapsed = if (previousTime == Long.MIN_VALUE) 0L else timestampMs - previousTime
        previousTime = timestampMs
        val frame = sample ?: run {
            resetMotion()
            return false
        }
        val span = hypot(
            frame.rightShoulder.x - frame.leftShoulder.x,
            frame.rightShoulder.y - frame.leftShoulder.y,
        )
        // Frames with a shoulder span outside 0.08..0.75 are rejected.
        if (!span.isFinite() || span !in 0.08f..0.75f) {
            resetMotion()
            return false
        }
        val centerX = (frame.leftShoulder.x + frame.rightShoulder.x) / 2f
        val centerY = (frame.leftShoulder.y + frame.rightShoulder.y) / 2f
        val x = (frame.wrist.x - centerX) / span
        val y = (frame.wrist.y - centerY) / span
        if (!x.isFinite() || !y.isFinite()) {
            resetMotion()
            return false
        }
        val below = y > 0f
        // A first sighting, or a gap over 200 ms, only seeds the previous position. Quiet time
        // starts at once if the wrist is already below the shoulders.
        if (!haveWrist || elapsed !in 1L..200L) {
            resetMotion()
            previousX = x
            previousY = y
            haveWrist = true
            quietSince = if (below) timestampMs else null
            return false
        }

        val distance = hypot(x - previousX, y - previousY)
        previousX = x
        previousY = y
        // Speed is in spans per second. Example: moving 0.2 spans in 33 ms gives about 6.06, just
        // over the swing threshold.
        val speed = distance * 1000f / elapsed
        if (speed > 30f) {
            resetMotion()
            return false
        }
        if (!armed) {
            if (below && speed < 2.67f) {
                // quietSince keeps the first slow, below-shoulder frame of the current rest. The
                // run is broken as soon as a frame is fast or above the shoulders.
                val start = quietSince ?: timestampMs.also { quietSince = it }
                armed = timestampMs - start >= 200L &&
                    (lastSwing == Long.MIN_VALUE || timestampMs - lastSwing >= 650L)
            } else {
                quietSince = null
            }
            return false
        }

        // A burst ends when the wrist slows down or keeps moving for longer than 220 ms.
        if (speed < 2.67f || motionStarted?.let { timestampMs - it > 220L } == true) {
            motionStarted = null
            travel = 0f
        }
        if (speed < 2.67f) return false
        // The burst is dated from the previous frame, so its first interval counts toward the 220
        // ms limit.
        if (motionStarted == null) motionStarted = timestampMs - elapsed
        travel += distance
        if (speed < 6f || travel < 0.43f) return false
        // Firing disarms the detector, so another swing needs a fresh rest first.
        lastSwing = timestampMs
        armed = false
        quietSince = null
        motionStarted = null
        travel = 0f
        return true
    }

    private fun resetMotion() {
        haveWrist = false
        quietSince = null
        armed = false
        motionStarted = null
        travel = 0f
    }
}
