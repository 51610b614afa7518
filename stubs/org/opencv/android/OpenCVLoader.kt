/*
 * Stand-in for OpenCV's Android loader, which is not in the bytedeco build. initLocal loads the
 * opencv_java native library that org.bytedeco:opencv ships for this machine, so that the real
 * org.opencv classes work, and answers false when it cannot be loaded.
 */
package org.opencv.android

import org.bytedeco.javacpp.Loader
import org.bytedeco.opencv.opencv_java

object OpenCVLoader {
    @JvmStatic
    fun initLocal(): Boolean = try {
        Loader.load(opencv_java::class.java)
        true
    } catch (error: Throwable) {
        false
    }
}
