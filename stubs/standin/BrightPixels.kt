/*
 * Helper of the TensorFlow Lite and MediaPipe stand-ins (not part of either library): finds the
 * bright pixels (luma >= 128) of a dark frame and places the pose and hand points of the rule the
 * README gives. All coordinates it returns are normalized to the frame, pixel centres at +0.5.
 */
package standin

class BrightBox(val left: Int, val top: Int, val right: Int, val bottom: Int, val count: Int, val centreX: Float, val centreY: Float)

/** One landmark: normalized x and y, and 1 or 0 for shown or hidden. */
class Landmark(val x: Float, val y: Float, val visibility: Float)

class Hand(val side: String, val score: Float, val points: List<Landmark>, val taller: Boolean)

class BrightPixels(private val pixels: IntArray, val width: Int, val height: Int) {
    /** Bright box of the pixels in columns x0 until x1 and rows y0 until y1, null when none is bright. */
    fun box(x0: Int, y0: Int, x1: Int, y1: Int): BrightBox? {
        var left = Int.MAX_VALUE; var top = Int.MAX_VALUE; var right = -1; var bottom = -1
        var count = 0; var sumX = 0L; var sumY = 0L
        for (y in y0 until y1) for (x in x0 until x1) {
            val pixel = pixels[y * width + x]
            val luma = (299 * (pixel shr 16 and 0xFF) + 587 * (pixel shr 8 and 0xFF) + 114 * (pixel and 0xFF)) / 1000
            if (luma < 128) continue
            if (x < left) left = x
            if (x > right) right = x
            if (y < top) top = y
            if (y > bottom) bottom = y
            count++; sumX += x; sumY += y
        }
        if (count == 0) return null
        return BrightBox(left, top, right, bottom, count, sumX.toFloat() / count, sumY.toFloat() / count)
    }

    private fun nx(x: Float) = (x + 0.5f) / width
    private fun ny(y: Float) = (y + 0.5f) / height

    /**
     * The pose of [count] points, or null without a torso: [shoulders] at the torso box's left and
     * right ends at its middle height, [wrists] at the lower half's bright centroid (hidden at the
     * torso's centre when it has none), every other point at the torso's centre.
     */
    fun pose(count: Int, shoulders: IntArray, wrists: IntArray): List<Landmark>? {
        val torso = box(0, 0, width, height / 2) ?: return null
        val lower = box(0, height / 2, width, height)
        val middle = ny((torso.top + torso.bottom) / 2f)
        val centre = Landmark(nx(torso.centreX), ny(torso.centreY), 1f)
        return List(count) { index ->
            when (index) {
                shoulders[0] -> Landmark(nx(torso.left.toFloat()), middle, 1f)
                shoulders[1] -> Landmark(nx(torso.right.toFloat()), middle, 1f)
                in wrists -> lower?.let { Landmark(nx(it.centreX), ny(it.centreY), 1f) }
                    ?: Landmark(centre.x, centre.y, 0f)
                else -> centre
            }
        }
    }

    /** One hand per half of the frame with bright pixels, left half first, at most [max]. */
    fun hands(max: Int): List<Hand> = listOf("Left" to 0, "Right" to width / 2).mapNotNull { (side, x0) ->
        val box = box(x0, 0, if (x0 == 0) width / 2 else width, height) ?: return@mapNotNull null
        val boxWidth = box.right - box.left + 1
        val boxHeight = box.bottom - box.top + 1
        val wrist = Landmark(nx(box.left + (boxWidth - 1) / 2f), ny(box.bottom.toFloat()), 1f)
        val joints = (0 until 5).flatMap { finger ->
            (1..4).map { joint ->
                Landmark(
                    nx(box.left + (finger + 0.5f) / 5 * boxWidth - 0.5f),
                    ny(box.bottom - joint / 4f * (boxHeight - 1)),
                    1f,
                )
            }
        }
        Hand(side, box.count.toFloat() / (boxWidth * boxHeight), listOf(wrist) + joints, boxHeight > boxWidth)
    }.take(max)
}
