/*
 * Finds AprilTag 36h11 markers in bitmaps with OpenCV's ArUco detector, which is built once at
 * construction. Each detect call turns the bitmap into a grayscale Mat and runs detection. It
 * returns each marker's four corners, normalized to the bitmap size, with matching ID labels,
 * ordered by marker ID. After close, detect fails.
 */
package net.lanvanex.mediapipeshowcase

import android.content.Context
import android.graphics.Bitmap
import java.io.Closeable
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.ArucoDetector
import org.opencv.objdetect.DetectorParameters
import org.opencv.objdetect.Objdetect

class OpenCvMarkerTracker(context: Context) : Closeable {
    /**
     * Nullable only so close can clear it; construction throws rather than leaving it null when
     * the native library cannot load.
     */
    private var detector: ArucoDetector? =
        if (OpenCVLoader.initLocal()) {
            val dictionary = Objdetect.getPredefinedDictionary(Objdetect.DICT_APRILTAG_36h11)
            val parameters = DetectorParameters().apply {
                set_cornerRefinementMethod(Objdetect.CORNER_REFINE_APRILTAG)
            }
            ArucoDetector(dictionary, parameters)
        } else {
            throw IllegalStateException("OpenCV native runtime failed to load")
        }

    fun detect(bitmap: Bitmap): Detection {
        val activeDetector = checkNotNull(detector) { "OpenCV marker tracker is closed" }
        require(!bitmap.isRecycled) { "Cannot detect markers in a recycled bitmap" }

        val rgba = Mat()
        val gray = Mat()
        val ids = Mat()
        val corners = ArrayList<Mat>()
        val rejected = ArrayList<Mat>()
        try {
            Utils.bitmapToMat(bitmap, rgba)
            Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
            activeDetector.detectMarkers(gray, corners, ids, rejected)

            // Row i of ids pairs with corners[i]; entries lacking either are skipped so the two
            // stay aligned.
            val detected = (0 until ids.rows()).mapNotNull { index ->
                val id = ids.get(index, 0)?.firstOrNull()?.toInt() ?: return@mapNotNull null
                val markerCorners = corners.getOrNull(index) ?: return@mapNotNull null
                // Corner coordinates normalized to the bitmap size; markers missing any corner are dropped.
                val converted = (0..3).map { cornerIndex ->
                    val values = markerCorners.get(0, cornerIndex)
                    values?.takeIf { it.size >= 2 }?.let {
                        // Each corner Mat holds four (x, y) pairs in pixels; in a 640x480 bitmap,
                        // (320, 120) becomes (0.5, 0.25).
                        Point(it[0].toFloat() / bitmap.width, it[1].toFloat() / bitmap.height, true)
                    }
                }.filterNotNull()
                if (converted.size == 4) id to converted else null
            }.sortedBy { it.first }

            // Both lists come from the same sorted list, so index i of the points and of the
            // labels describes one marker.
            return Detection(
                detected.map { it.second },
                detected.map { "AprilTag 36h11 ID ${it.first}" },
            )
        } finally {
            // Native memory of every Mat is freed even when conversion or detection throws.
            corners.forEach { it.release() }
            rejected.forEach { it.release() }
            ids.release()
            gray.release()
            rgba.release()
        }
    }

    override fun close() {
        detector = null
    }
}
