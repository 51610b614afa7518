/* Test helpers: frames drawn for each mode, and the camera's part of the host (NV21 preview frames). */
package net.lanvanex.mediapipeshowcase

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.Camera
import android.os.Looper
import org.opencv.android.OpenCVLoader
import org.opencv.core.Mat
import org.opencv.objdetect.Objdetect
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

object TestFrames {
    /** A black frame with white rectangles. */
    fun frame(width: Int, height: Int, vararg rects: Rect): Bitmap {
        val pixels = IntArray(width * height) { index ->
            if (rects.any { it.contains(index % width, index / width) }) -1 else 0xFF000000.toInt()
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /** A torso in the upper half and a wrist below it, for both pose modes. */
    fun pose(wristX: Int = 300) = frame(640, 480, Rect(220, 60, 420, 200), Rect(wristX, 320, wristX + 40, 360))

    /** AprilTag 36h11 markers of the given ids side by side, each with a white quiet zone. */
    fun tags(vararg ids: Int): Bitmap {
        check(OpenCVLoader.initLocal())
        val dictionary = Objdetect.getPredefinedDictionary(Objdetect.DICT_APRILTAG_36h11)
        val pixels = IntArray(640 * 480) { -1 }
        ids.forEachIndexed { slot, id ->
            val marker = Mat()
            dictionary.generateImageMarker(id, 160, marker)
            val bytes = ByteArray(160 * 160).also { marker.get(0, 0, it) }
            for (y in 0 until 160) for (x in 0 until 160) {
                val grey = bytes[y * 160 + x].toInt() and 0xFF
                pixels[(160 + y) * 640 + 80 + slot * 280 + x] = (0xFF shl 24) or (grey * 0x010101)
            }
        }
        return Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888)
    }

    /** Grants CAMERA and gives the device one front camera. */
    fun frontCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
    }

    /** Feeds the frame as the camera's preview until the overlay shows a frame of the activity's mode. */
    @Suppress("DEPRECATION")
    fun feed(activity: MainActivity, bitmap: Bitmap): List<String> {
        val camera = checkNotNull(activity.camera)
        val size = camera.parameters.previewSize
        val data = nv21(Bitmap.createScaledBitmap(bitmap, size.width, size.height, false))
        val before = activity.frameOverlay.lines
        waitFor {
            shadowOf(camera).invokePreviewCallback(data)
            activity.frameOverlay.lines.isNotEmpty() && activity.frameOverlay.lines !== before
        }
        return activity.frameOverlay.lines
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(20)
        }
    }

    private fun nv21(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }
        val data = ByteArray(width * height * 3 / 2)
        for (y in 0 until height) for (x in 0 until width) {
            val pixel = pixels[y * width + x]
            val r = pixel shr 16 and 0xFF
            val g = pixel shr 8 and 0xFF
            val b = pixel and 0xFF
            data[y * width + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
            if (y % 2 == 0 && x % 2 == 0) {
                val chroma = width * height + (y / 2) * width + x
                data[chroma] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                data[chroma + 1] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
            }
        }
        return data
    }
}
