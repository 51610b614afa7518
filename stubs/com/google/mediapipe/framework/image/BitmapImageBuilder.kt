/* Stand-in for MediaPipe's BitmapImageBuilder: wraps a bitmap as an MPImage. */
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap)
}
