/* Stand-in for TensorFlow Lite's DataType (no TFLite runtime exists for this JVM): the two types MoveNetPose checks. */
package org.tensorflow.lite

enum class DataType { UINT8, FLOAT32 }
