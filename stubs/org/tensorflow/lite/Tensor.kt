/* Stand-in for TensorFlow Lite's Tensor: the type and shape that the stand-in Interpreter reports. */
package org.tensorflow.lite

class Tensor(private val dataType: DataType, private val shape: IntArray) {
    fun dataType(): DataType = dataType

    fun shape(): IntArray = shape.copyOf()
}
