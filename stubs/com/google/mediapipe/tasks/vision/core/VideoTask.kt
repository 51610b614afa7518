/*
 * Base of the MediaPipe task stand-ins (not a MediaPipe class): reads the model asset through
 * context.assets, failing when it is missing, takes the image's bright pixels, and in video mode
 * rejects a timestamp that is not above the previous one.
 */
package com.google.mediapipe.tasks.vision.core

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import java.util.Optional
import standin.BrightPixels
import standin.Landmark

abstract class VideoTask(context: Context, baseOptions: BaseOptions) : AutoCloseable {
    private var lastTimestamp = Long.MIN_VALUE
    private var closed = false

    init {
        val model = context.assets.open(baseOptions.modelAssetPath).use { it.readBytes() }
        require(model.isNotEmpty()) { "Model asset ${baseOptions.modelAssetPath} is empty" }
    }

    protected fun frame(image: MPImage, timestamp: Long): BrightPixels {
        check(!closed) { "The task is closed" }
        check(!image.closed) { "The image is closed" }
        require(timestamp > lastTimestamp) {
            "Input timestamp must be monotonically increasing: $timestamp after $lastTimestamp"
        }
        lastTimestamp = timestamp
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return BrightPixels(pixels, bitmap.width, bitmap.height)
    }

    protected fun landmarks(points: List<Landmark>): List<NormalizedLandmark> =
        points.map { NormalizedLandmark(it.x, it.y, Optional.of(it.visibility)) }

    override fun close() {
        closed = true
    }
}
