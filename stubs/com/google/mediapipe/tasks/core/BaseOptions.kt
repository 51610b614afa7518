/* Stand-in for MediaPipe's BaseOptions: the model asset path a task reads. */
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String) {
    class Builder {
        private var path: String? = null

        fun setModelAssetPath(path: String): Builder = apply { this.path = path }

        fun build(): BaseOptions = BaseOptions(checkNotNull(path) { "A model asset path is required" })
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
