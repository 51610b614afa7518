/*
 * Opens a video from a Uri and hands out single frames as ARGB_8888 bitmaps whose longer side is
 * at most 640 px. The constructor validates duration and dimensions and releases the retriever if
 * any check fails. After that, frame can be called repeatedly until close releases the retriever.
 * The bitmaps produced along the way are recycled, so only the returned one survives.
 */
package net.lanvanex.mediapipeshowcase

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import java.io.Closeable

internal class ReplayVideo(context: Context, uri: Uri) : Closeable {
    private val retriever = MediaMetadataRetriever()
    val durationMs: Long
    private val maxDimension: Int

    init {
        try {
            retriever.setDataSource(context, uri)
            durationMs = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION,
            )?.toLongOrNull()?.takeIf { it > 0L }
                ?: error("This file has no readable video duration")
            val width = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
            )?.toIntOrNull()?.takeIf { it > 0 }
                ?: error("This file has no video track")
            val height = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
            )?.toIntOrNull()?.takeIf { it > 0 }
                ?: error("This file has no video track")
            // Before API 27 frames are decoded at full size, so on those versions clips above
            // 9,000,000 pixels are refused.
            require(Build.VERSION.SDK_INT >= 27 || width.toLong() * height <= 9_000_000L) {
                "Choose a clip at 4K or below on Android 8.0"
            }
            // Example: a 1920×1080 clip gives 640, while a 480×360 clip keeps 480, so small videos
            // are never upscaled.
            maxDimension = minOf(640, maxOf(width, height))
        } catch (error: Exception) {
            // The retriever is released here because a failed constructor leaves no object to
            // close.
            retriever.release()
            throw error
        }
    }

    fun frame(timeMs: Long): Bitmap {
        val decoded = if (Build.VERSION.SDK_INT >= 27) {
            // Times are converted to microseconds. OPTION_CLOSEST asks for the frame nearest the
            // time, not just the nearest sync frame.
            retriever.getScaledFrameAtTime(
                timeMs * 1000L,
                MediaMetadataRetriever.OPTION_CLOSEST,
                maxDimension,
                maxDimension,
            )
        } else {
            retriever.getFrameAtTime(timeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST)
        } ?: error("Could not decode the video near ${timeMs / 1000f}s")
        val scaled = if (maxOf(decoded.width, decoded.height) > maxDimension) {
            // The full-size frames from older APIs are scaled down keeping the aspect ratio.
            // Example: 1920×1080 with a limit of 640 gives a ratio of 1/3 and a 640×360 bitmap.
            val ratio = maxDimension.toFloat() / maxOf(decoded.width, decoded.height)
            try {
                Bitmap.createScaledBitmap(
                    decoded,
                    (decoded.width * ratio).toInt().coerceAtLeast(1),
                    (decoded.height * ratio).toInt().coerceAtLeast(1),
                    true,
                )
            } finally {
                decoded.recycle()
            }
        } else decoded
        // Frames in any other pixel format are copied to ARGB_8888, and the source frame is
        // recycled.
        if (scaled.config == Bitmap.Config.ARGB_8888) return scaled
        return try {
            checkNotNull(scaled.copy(Bitmap.Config.ARGB_8888, false))
        } finally {
            scaled.recycle()
        }
    }

    override fun close() = retriever.release()
}
