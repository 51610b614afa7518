/* Stand-in for TensorFlow Lite's InterpreterApi: only the runtime choice that MoveNetPose names. */
package org.tensorflow.lite

interface InterpreterApi {
    open class Options {
        enum class TfLiteRuntime { FROM_APPLICATION_ONLY }
    }
}
