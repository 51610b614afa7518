/*
 * Decodes MoveNet output into a Detection, undoing the input letterbox and keeping the pose only
 * when enough keypoints are reliable.
 */
package net.lanvanex.mediapipeshowcase

object MoveNetOutput {
    const val KEYPOINTS = 17
    const val INPUT_SIZE = 192
    const val MIN_SCORE = 0.30f

    fun decode(values: FloatArray, letterbox: FrameGeometry): Detection {
        require(values.size == KEYPOINTS * 3)
        require(letterbox.width > 0f && letterbox.height > 0f)

        // Each keypoint is (y, x, score) in the letterboxed model input; map it back to the source frame.
        val points = List(KEYPOINTS) { index ->
            val offset = index * 3
            // With top 24 and height 144, raw y 0.5 gives (96 - 24) / 144 = 0.5, while raw 0.1
            // falls in the bar and goes negative.
            val y = (values[offset] * INPUT_SIZE - letterbox.top) / letterbox.height
            val x = (values[offset + 1] * INPUT_SIZE - letterbox.left) / letterbox.width
            val score = values[offset + 2]
            // Failing points stay in the list marked invisible, so indices keep their meaning.
            val visible = x.isFinite() && y.isFinite() &&
                x in 0f..1f && y in 0f..1f &&
                score in MIN_SCORE..1f
            Point(x, y, visible)
        }
        val reliable = points.count { it.visible }
        val trunkVisible = listOf(5, 6, 11, 12).any { points[it].visible }
        // Needs three visible points, one of them among the trunk indices; otherwise the result is
        // empty.
        return if (reliable >= 3 && trunkVisible) {
            Detection(
                subjects = listOf(points),
                labels = listOf("MoveNet Lightning · $reliable/17 visible"),
            )
        } else {
            Detection(emptyList(), emptyList())
        }
    }
}
