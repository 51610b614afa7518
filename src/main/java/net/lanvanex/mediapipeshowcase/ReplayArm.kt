/*
 * Extracts two shoulders and one wrist from the first detected subject. It returns null when any
 * of them is absent, hidden or non-finite.
 */
package net.lanvanex.mediapipeshowcase

data class ReplayArm(
    val leftShoulder: Point,
    val rightShoulder: Point,
    val wrist: Point,
) {
    companion object {
        fun from(detection: Detection, mode: DemoMode, rightHand: Boolean): ReplayArm? {
            val subject = detection.subjects.firstOrNull() ?: return null
            val indices = if (mode == DemoMode.POSE) {
                // Index order matches the fields: two shoulders, then the wrist chosen by
                // rightHand. The two modes use different landmark numbering.
                intArrayOf(11, 12, if (rightHand) 16 else 15)
            } else {
                intArrayOf(5, 6, if (rightHand) 10 else 9)
            }
            val points = indices.map { subject.getOrNull(it) ?: return null }
            // Reject arms with hidden or non-finite landmarks.
            if (points.any { !it.visible || !it.x.isFinite() || !it.y.isFinite() }) {
                return null
            }
            return ReplayArm(points[0], points[1], points[2])
        }
    }
}
