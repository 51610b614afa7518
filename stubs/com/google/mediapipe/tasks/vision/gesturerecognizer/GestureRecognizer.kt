/*
 * Stand-in for MediaPipe's GestureRecognizer (tasks-vision is not served here; the weights cannot
 * be had). Hands as the HandLandmarker stand-in finds them; each hand's gesture is "Open_Palm" when
 * its bright box is taller than wide, else "Closed_Fist", scored by the share of bright pixels.
 */
package com.google.mediapipe.tasks.vision.gesturerecognizer

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.core.VideoTask

/**
 * This stub's result carries only landmarks and gestures, while MediaPipe's result also gives
 * handedness, world landmarks and a timestamp.
 */
class GestureRecognizerResult(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val gestures: List<List<Category>>,
) {
    fun landmarks(): List<List<NormalizedLandmark>> = landmarks

    fun gestures(): List<List<Category>> = gestures
}

class GestureRecognizer private constructor(context: Context, private val options: GestureRecognizerOptions) :
    VideoTask(context, options.baseOptions) {
    class GestureRecognizerOptions private constructor(
        val baseOptions: BaseOptions,
        val runningMode: RunningMode,
        val numHands: Int,
    ) {
        class Builder {
            private var baseOptions: BaseOptions? = null
            /**
             * The running mode defaults to video in this stub, unlike MediaPipe, whose options
             * default to image mode.
             */
            private var runningMode = RunningMode.VIDEO
            private var numHands = 1

            fun setBaseOptions(options: BaseOptions): Builder = apply { baseOptions = options }

            fun setRunningMode(mode: RunningMode): Builder = apply { runningMode = mode }

            fun setNumHands(count: Int): Builder = apply { numHands = count }

            fun build(): GestureRecognizerOptions =
                GestureRecognizerOptions(checkNotNull(baseOptions), runningMode, numHands)
        }

        companion object {
            @JvmStatic
            fun builder(): Builder = Builder()
        }
    }

    fun recognizeForVideo(image: MPImage, timestamp: Long): GestureRecognizerResult {
        val hands = frame(image, timestamp).hands(options.numHands)
        return GestureRecognizerResult(
            hands.map { landmarks(it.points) },
            hands.map { listOf(Category(if (it.taller) "Open_Palm" else "Closed_Fist", it.score)) },
        )
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: GestureRecognizerOptions): GestureRecognizer =
            GestureRecognizer(context, options)
    }
}
