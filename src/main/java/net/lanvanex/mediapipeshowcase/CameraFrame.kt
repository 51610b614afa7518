/*
 * Bundles a frame bitmap with its detection, demo mode and mirroring flag.
 */
package net.lanvanex.mediapipeshowcase

import android.graphics.Bitmap

data class CameraFrame(
    val bitmap: Bitmap,
    val detection: Detection,
    val mode: DemoMode,
    val mirrored: Boolean,
)
