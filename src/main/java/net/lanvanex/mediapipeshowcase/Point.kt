/*
 * Holds a 2D position and whether that position is visible.
 */
package net.lanvanex.mediapipeshowcase

data class Point(
    val x: Float,
    val y: Float,
    val visible: Boolean,
)
