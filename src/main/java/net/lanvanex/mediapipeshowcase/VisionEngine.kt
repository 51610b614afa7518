/*
 * Wraps one vision backend picked by DemoMode and turns each frame into a Detection of normalized
 * points and one text label per detected subject. The constructor builds only the backend for its
 * mode. MoveNet and marker modes forward frames to their own classes, while the three MediaPipe
 * modes run in video mode, so callers must pass increasing timestamps to detect. Each MediaPipe
 * call gets an ARGB_8888 copy wrapped as an MPImage, which is closed after inference, and close
 * releases whichever backend exists.
 */
package net.lanvanex.mediapipeshowcase

import android.content.Context
import android.graphics.Bitmap
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.gesturerecognizer.GestureRecognizer
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import java.io.Closeable

/**
 * Exactly one of the five nullable backend fields is set, matching mode.
 */
class VisionEngine(context: Context, val mode: DemoMode) : Closeable {
    private var hands: HandLandmarker? = null
    private var pose: PoseLandmarker? = null
    private var gestures: GestureRecognizer? = null
    private var moveNet: MoveNetPose? = null
    private var markerTracker: OpenCvMarkerTracker? = null

    init {
        when (mode) {
            DemoMode.HANDS -> hands = HandLandmarker.createFromOptions(
                context,
                HandLandmarker.HandLandmarkerOptions.builder()
                    .setBaseOptions(baseOptions("hand_landmarker.task"))
                    .setRunningMode(RunningMode.VIDEO)
                    .setNumHands(2)
                    .build()
            )
            DemoMode.POSE -> pose = PoseLandmarker.createFromOptions(
                context,
                PoseLandmarker.PoseLandmarkerOptions.builder()
                    .setBaseOptions(baseOptions("pose_landmarker_lite.task"))
                    .setRunningMode(RunningMode.VIDEO)
                    .setNumPoses(1)
                    .build()
            )
            DemoMode.GESTURES -> gestures = GestureRecognizer.createFromOptions(
                context,
                GestureRecognizer.GestureRecognizerOptions.builder()
                    .setBaseOptions(baseOptions("gesture_recognizer.task"))
                    .setRunningMode(RunningMode.VIDEO)
                    .setNumHands(2)
                    .build()
            )
            DemoMode.MOVENET -> moveNet = MoveNetPose(context)
            DemoMode.MARKERS -> markerTracker = OpenCvMarkerTracker(context)
        }
    }

    /**
     * Both delegating modes return before the bitmap copy, so only MediaPipe modes pay for it.
     */
    fun detect(bitmap: Bitmap, timestamp: Long): Detection {
        moveNet?.let { return it.detect(bitmap) }
        markerTracker?.let { return it.detect(bitmap) }
        // Converts to the ARGB_8888 config used for inference; copy can return null, which fails
        // here with IllegalStateException.
        val inferenceBitmap = checkNotNull(bitmap.copy(Bitmap.Config.ARGB_8888, false))
        val image: MPImage = BitmapImageBuilder(inferenceBitmap).build()
        return try {
            when (mode) {
                // Labels line up by index with the point lists; a top handedness category "Left"
                // scoring 0.934 gives "Left hand · 93%", since toInt truncates.
                DemoMode.HANDS -> checkNotNull(hands).detectForVideo(image, timestamp).let {
                    Detection(
                        points(it.landmarks()),
                        it.handedness().map { hand ->
                            hand.firstOrNull()?.let { category ->
                                "${category.categoryName()} hand · ${(category.score() * 100).toInt()}%"
                            } ?: "Hand"
                        }
                    )
                }
                DemoMode.POSE -> checkNotNull(pose).detectForVideo(image, timestamp).let {
                    // One identical label per detected pose, which is at most one because numPoses
                    // is 1.
                    Detection(points(it.landmarks()), it.landmarks().map { "Body pose · 33 landmarks" })
                }
                DemoMode.GESTURES -> checkNotNull(gestures).recognizeForVideo(image, timestamp).let {
                    Detection(
                        points(it.landmarks()),
                        it.gestures().map { items ->
                            items.firstOrNull()?.takeIf { category ->
                                category.categoryName() != "None" && category.score() >= 0.5f
                            }?.let { category ->
                                "${category.categoryName().replace('_', ' ')} · ${(category.score() * 100).toInt()}%"
                            } ?: "No recognized gesture"
                        }
                    )
                }
                // These modes set moveNet or markerTracker in init and return above, so this
                // branch runs only if that backend is missing.
                DemoMode.MOVENET, DemoMode.MARKERS -> error("${mode.title} engine is unavailable")
            }
        } finally {
            image.close()
        }
    }

    /**
     * A landmark without visibility counts as 1, so it is visible; reported visibility below 0.5
     * marks the point hidden.
     */
    private fun points(subjects: List<List<NormalizedLandmark>>): List<List<Point>> =
        subjects.map { landmarks ->
            landmarks.map { Point(it.x(), it.y(), it.visibility().orElse(1f) >= 0.5f) }
        }

    override fun close() {
        // Safe calls close whichever backend was created and skip the null ones.
        hands?.close(); pose?.close(); gestures?.close(); moveNet?.close(); markerTracker?.close()
    }

    private companion object {
        fun baseOptions(asset: String): BaseOptions = BaseOptions.builder().setModelAssetPath(asset).build()
    }
}
