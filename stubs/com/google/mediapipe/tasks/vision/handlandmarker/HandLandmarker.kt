/*
 * Stand-in for MediaPipe's HandLandmarker (tasks-vision is not served here; the weights cannot be
 * had). Each half of the frame with bright pixels is one hand, up to numHands: 21 points spread
 * over that half's bright box, handedness "Left" or "Right" by half, scored by the share of bright
 * pixels in the box.
 */
package com.google.mediapipe.tasks.vision.handlandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.core.VideoTask

class HandLandmarkerResult(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val handedness: List<List<Category>>,
) {
    fun landmarks(): List<List<NormalizedLandmark>> = landmarks

    fun handedness(): List<List<Category>> = handedness
}

class HandLandmarker private constructor(context: Context, private val options: HandLandmarkerOptions) :
    VideoTask(context, options.baseOptions) {
    class HandLandmarkerOptions private constructor(
        val baseOptions: BaseOptions,
        val runningMode: RunningMode,
        val numHands: Int,
    ) {
        class Builder {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.VIDEO
            private var numHands = 1

            fun setBaseOptions(options: BaseOptions): Builder = apply { baseOptions = options }

            fun setRunningMode(mode: RunningMode): Builder = apply { runningMode = mode }

            fun setNumHands(count: Int): Builder = apply { numHands = count }

            fun build(): HandLandmarkerOptions = HandLandmarkerOptions(checkNotNull(baseOptions), runningMode, numHands)
        }

        companion object {
            @JvmStatic
            fun builder(): Builder = Builder()
        }
    }

    fun detectForVideo(image: MPImage, timestamp: Long): HandLandmarkerResult {
        val hands = frame(image, timestamp).hands(options.numHands)
        return HandLandmarkerResult(
            hands.map { landmarks(it.points) },
            hands.map { listOf(Category(it.side, it.score)) },
        )
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: HandLandmarkerOptions): HandLandmarker =
            HandLandmarker(context, options)
    }
}
