/*
 * Stand-in for OpenCV's Android Utils.bitmapToMat, whose bytedeco copy calls Android natives that
 * this JVM lacks. Compiled into the app's classes, it comes before the bytedeco jar on the class
 * path. It copies the bitmap's ARGB pixels into an RGBA CV_8UC4 Mat of the bitmap's size.
 */
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
    @JvmStatic
    fun bitmapToMat(bitmap: Bitmap, mat: Mat) {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val bytes = ByteArray(pixels.size * 4)
        pixels.forEachIndexed { index, pixel ->
            bytes[index * 4] = (pixel shr 16).toByte()
            bytes[index * 4 + 1] = (pixel shr 8).toByte()
            bytes[index * 4 + 2] = pixel.toByte()
            bytes[index * 4 + 3] = (pixel ushr 24).toByte()
        }
        mat.create(bitmap.height, bitmap.width, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
    }
}
