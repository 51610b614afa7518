/*
 * Holds detected subjects as point lists, alongside text labels.
 */
package net.lanvanex.mediapipeshowcase

data class Detection(
    val subjects: List<List<Point>>,
    val labels: List<String>,
)
