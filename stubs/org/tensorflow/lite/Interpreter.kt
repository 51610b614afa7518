/*
 * Stand-in for TensorFlow Lite's Interpreter running MoveNet Lightning v4, whose runtime has no
 * build for this JVM and whose weights cannot be had. It reports that model's tensors (UINT8
 * [1,192,192,3] in, FLOAT32 [1,1,17,3] out) and fills the 17 (y, x, score) triples from the input
 * pixels by the stand-ins' pose rule: the torso's box gives the shoulders 5 and 6, the lower half's
 * bright centroid the wrists 9 and 10 (score 0 without one), and the torso's centre the rest.
 */
package org.tensorflow.lite

import java.nio.ByteBuffer
import standin.BrightPixels

class Interpreter(model: ByteBuffer, options: Options) : InterpreterApi {
    class Options : InterpreterApi.Options() {
        fun setRuntime(runtime: InterpreterApi.Options.TfLiteRuntime): Options = this

        fun setNumThreads(threads: Int): Options = this

        fun setUseXNNPACK(use: Boolean): Options = this
    }

    private val input = Tensor(DataType.UINT8, intArrayOf(1, SIZE, SIZE, 3))
    private val output = Tensor(DataType.FLOAT32, intArrayOf(1, 1, 17, 3))
    private var allocated = false
    private var closed = false

    init {
        require(model.capacity() > 0) { "The model buffer is empty" }
    }

    fun allocateTensors() {
        check(!closed) { "Interpreter is closed" }
        allocated = true
    }

    fun getInputTensor(index: Int): Tensor = input.also { require(index == 0) }

    fun getOutputTensor(index: Int): Tensor = output.also { require(index == 0) }

    fun run(input: Any, output: Any) {
        check(!closed && allocated) { "Interpreter is closed or its tensors are not allocated" }
        val bytes = input as ByteBuffer
        val pixels = IntArray(SIZE * SIZE) { index ->
            val offset = index * 3
            (bytes.get(offset).toInt() and 0xFF shl 16) or (bytes.get(offset + 1).toInt() and 0xFF shl 8) or
                (bytes.get(offset + 2).toInt() and 0xFF)
        }
        val points = BrightPixels(pixels, SIZE, SIZE).pose(17, intArrayOf(5, 6), intArrayOf(9, 10))
        val values = FloatArray(17 * 3)
        points?.forEachIndexed { index, point ->
            values[index * 3] = point.y
            values[index * 3 + 1] = point.x
            values[index * 3 + 2] = point.visibility
        }
        (output as ByteBuffer).asFloatBuffer().put(values)
    }

    fun close() {
        closed = true
    }

    private companion object {
        const val SIZE = 192
    }
}
