/* Stand-in for MediaPipe's MPImage (tasks-vision is not served here): holds the bitmap a task reads. */
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(internal val bitmap: Bitmap) : AutoCloseable {
    internal var closed = false

    override fun close() {
        closed = true
    }
}
