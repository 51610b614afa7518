/*
 * Pairs one replay timestamp with both detectors' results and their millisecond values.
 */
package net.lanvanex.mediapipeshowcase

data class ReplaySample(
    val timeMs: Long,
    val mediaPipe: Detection,
    val moveNet: Detection,
    val mediaPipeMs: Long,
    val moveNetMs: Long,
)
