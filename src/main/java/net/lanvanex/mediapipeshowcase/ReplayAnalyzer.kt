/*
 * Samples the first 30 seconds or less of a video every 100 ms and runs two vision engines on each
 * frame. It records both results and each engine's elapsed time. Nested use blocks close the video
 * and engines. Cancellation through the flag or a thread interrupt is checked before and between
 * steps and surfaces as CancellationException.
 */
package net.lanvanex.mediapipeshowcase

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

object ReplayAnalyzer {
    const val MAX_DURATION_MS = 30_000L
    const val STEP_MS = 100L

    @Throws(IOException::class)
    fun analyze(
        context: Context,
        uri: Uri,
        cancelled: AtomicBoolean,
        onProgress: (Int) -> Unit = {},
    ): ReplayResult {
        fun checkCancelled() {
            if (cancelled.get() || Thread.currentThread().isInterrupted) throw CancellationException()
        }

        checkCancelled()
        ReplayVideo(context, uri).use { video ->
            val duration = minOf(video.durationMs, MAX_DURATION_MS)
            val samples = mutableListOf<ReplaySample>()

            VisionEngine(context, DemoMode.POSE).use { pose ->
                checkCancelled()
                VisionEngine(context, DemoMode.MOVENET).use { moveNet ->
                    var timeMs = 0L
                    while (timeMs < duration) {
                        checkCancelled()
                        val bitmap = video.frame(timeMs)
                        try {
                            val poseStart = SystemClock.elapsedRealtime()
                            // Timestamps are offset by one, so the first frame is sent as 1 rather
                            // than 0; both engines receive the same timestamp.
                            val poseResult = pose.detect(bitmap, timeMs + 1)
                            val poseMs = SystemClock.elapsedRealtime() - poseStart

                            checkCancelled()
                            val moveNetStart = SystemClock.elapsedRealtime()
                            val moveNetResult = moveNet.detect(bitmap, timeMs + 1)
                            val moveNetMs = SystemClock.elapsedRealtime() - moveNetStart
                            samples += ReplaySample(timeMs, poseResult, moveNetResult, poseMs, moveNetMs)
                        } finally {
                            bitmap.recycle()
                        }

                        // Percent done after this step: with duration 250, steps report 40, 80,
                        // then 100 because the end is capped at duration. A zero duration skips
                        // the loop, so this never divides by zero.
                        onProgress((((timeMs + STEP_MS).coerceAtMost(duration) * 100) / duration).toInt())
                        timeMs += STEP_MS
                    }
                }
            }
            checkCancelled()

            // Keeps both the analysed length and the full source length.
            return ReplayResult(duration, video.durationMs, samples)
        }
    }
}
