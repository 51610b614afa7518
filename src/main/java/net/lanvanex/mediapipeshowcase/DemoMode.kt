/*
 * Lists the demo modes, each carrying a title and an instruction string, and derives a short
 * prompt for when nothing is detected.
 */
package net.lanvanex.mediapipeshowcase

enum class DemoMode(val title: String, val instruction: String) {
    HANDS("Hands", "Hold one or both hands in view. Spread your fingers to explore 21 landmarks per hand."),
    POSE("MediaPipe body", "MediaPipe Pose · 33 landmarks. Step back until your whole body fits in the frame."),
    GESTURES(
        "Gestures",
        "Try an open palm, fist, thumbs up, thumbs down, victory, pointing up or I love you.",
    ),
    MOVENET(
        "MoveNet body",
        "MoveNet Lightning · 17 keypoints. Keep one person centered and fit your whole body in view. Runs offline on the CPU.",
    ),
    MARKERS(
        "AprilTags",
        "Point the camera at a printed AprilTag 36h11. OpenCV shows the tag ID and outlines its four corners.",
    );

    /**
     * Picks the prompt by mode: POSE and MOVENET share the body prompt, MARKERS gets its own, and
     * HANDS and GESTURES fall to the hands prompt.
     */
    val emptyLabel: String
        get() = when (this) {
            POSE, MOVENET -> "Step into the frame"
            MARKERS -> "Show an AprilTag 36h11"
            else -> "Show your hands"
        }
}
