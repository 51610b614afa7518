/* Stand-in for MediaPipe's Category: a class name with its score. */
package com.google.mediapipe.tasks.components.containers

class Category(private val categoryName: String, private val score: Float) {
    fun categoryName(): String = categoryName

    fun score(): Float = score
}
