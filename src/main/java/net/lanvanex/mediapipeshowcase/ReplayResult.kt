/*
 * Holds replay samples and derives event timestamps by passing each sample's arm, in order,
 * through a fresh swing detector.
 */
package net.lanvanex.mediapipeshowcase

data class ReplayResult(
    val durationMs: Long,
    val sourceDurationMs: Long,
    val samples: List<ReplaySample>,
) {
    fun events(mode: DemoMode, rightHand: Boolean): List<Long> {
        // A new detector per call keeps state from carrying over between calls.
        val detector = ReplaySwingDetector()
        return samples.filter { sample ->
            val detection = if (mode == DemoMode.POSE) sample.mediaPipe else sample.moveNet
            detector.process(sample.timeMs, ReplayArm.from(detection, mode, rightHand))
        }.map { it.timeMs }
    }
}
