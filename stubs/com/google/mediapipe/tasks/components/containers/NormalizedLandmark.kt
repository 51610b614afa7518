/* Stand-in for MediaPipe's NormalizedLandmark: a point normalized to the image, with its visibility. */
package com.google.mediapipe.tasks.components.containers

import java.util.Optional

class NormalizedLandmark(private val x: Float, private val y: Float, private val visibility: Optional<Float>) {
    fun x(): Float = x

    fun y(): Float = y

    fun visibility(): Optional<Float> = visibility
}
