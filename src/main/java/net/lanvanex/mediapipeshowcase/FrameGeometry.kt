/*
 * Maps normalized coordinates into the area an image occupies after aspect-preserving, centered
 * fitting into a view.
 */
package net.lanvanex.mediapipeshowcase

data class FrameGeometry(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
) {
    /**
     * Mirroring flips before scaling: 0.2 with mirrored set lands at left + 0.8 * width.
     */
    fun x(normalized: Float, mirrored: Boolean): Float =
        left + (if (mirrored) 1f - normalized else normalized) * width

    fun y(normalized: Float): Float = top + height * normalized

    companion object {
        /**
         * Scales by the tighter of the two ratios and centers the result: a 640x480 image in
         * 192x192 gives scale 0.3, size 192x144, left 0, top 24.
         */
        fun fit(
            imageWidth: Int,
            imageHeight: Int,
            viewWidth: Int,
            viewHeight: Int,
        ): FrameGeometry {
            require(imageWidth > 0 && imageHeight > 0 && viewWidth >= 0 && viewHeight >= 0)
            val scale = minOf(
                viewWidth.toFloat() / imageWidth,
                viewHeight.toFloat() / imageHeight,
            )
            val width = imageWidth * scale
            val height = imageHeight * scale
            return FrameGeometry(
                left = (viewWidth - width) / 2f,
                top = (viewHeight - height) / 2f,
                width = width,
                height = height,
            )
        }
    }
}
