/*
 * Stand-in for MediaPipe's PoseLandmarker (tasks-vision is not served here; the weights cannot be
 * had). Bright pixels in the upper half are the torso: shoulders 11 and 12 at its box's left and
 * right ends at middle height, wrists 15 and 16 at the lower half's bright centroid (visibility 0
 * without one), the other of the 33 points at the torso's centre.
 */
package com.google.mediapipe.tasks.vision.poselandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.core.VideoTask

class PoseLandmarkerResult(private val landmarks: List<List<NormalizedLandmark>>) {
    fun landmarks(): List<List<NormalizedLandmark>> = landmarks
}

class PoseLandmarker private constructor(context: Context, private val options: PoseLandmarkerOptions) :
    VideoTask(context, options.baseOptions) {
    class PoseLandmarkerOptions private constructor(
        val baseOptions: BaseOptions,
        val runningMode: RunningMode,
        val numPoses: Int,
    ) {
        class Builder {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.VIDEO
            private var numPoses = 1

            fun setBaseOptions(options: BaseOptions): Builder = apply { baseOptions = options }

            fun setRunningMode(mode: RunningMode): Builder = apply { runningMode = mode }

            fun setNumPoses(count: Int): Builder = apply { numPoses = count }

            fun build(): PoseLandmarkerOptions = PoseLandmarkerOptions(checkNotNull(baseOptions), runningMode, numPoses)
        }

        companion object {
            @JvmStatic
            fun builder(): Builder = Builder()
        }
    }

    fun detectForVideo(image: MPImage, timestamp: Long): PoseLandmarkerResult {
        val pose = frame(image, timestamp).pose(33, intArrayOf(11, 12), intArrayOf(15, 16))
        return PoseLandmarkerResult(listOfNotNull(pose).take(options.numPoses).map { landmarks(it) })
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: PoseLandmarkerOptions): PoseLandmarker =
            PoseLandmarker(context, options)
    }
}
