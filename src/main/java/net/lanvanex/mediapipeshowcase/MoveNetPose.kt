/*
 * Runs a bundled MoveNet Lightning model on camera bitmaps. Construction loads the model into a
 * direct buffer, builds a two-thread interpreter and checks its tensor types and shapes. Then
 * detect letterboxes each bitmap into a 192x192 canvas, packs its RGB bytes, runs inference and
 * hands the 51 floats with the letterbox to MoveNetOutput.decode. All working buffers are
 * allocated once and reused, so calls must not overlap, and close must come last.
 */
package net.lanvanex.mediapipeshowcase

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.InterpreterApi

class MoveNetPose(context: Context) : Closeable {
    /**
     * The interpreter takes a direct buffer in native byte order; rewind resets the position after
     * put so the model is read from its start.
     */
    private val model: ByteBuffer = context.assets.open(ASSET).use { input ->
        val bytes = input.readBytes()
        ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).apply {
            put(bytes)
            rewind()
        }
    }
    private val interpreter = Interpreter(
        model,
        Interpreter.Options()
            .setRuntime(InterpreterApi.Options.TfLiteRuntime.FROM_APPLICATION_ONLY)
            .setNumThreads(2)
            .setUseXNNPACK(true),
    ).also { created ->
        try {
            created.allocateTensors()
            val input = created.getInputTensor(0)
            val output = created.getOutputTensor(0)
            require(
                input.dataType() == DataType.UINT8 &&
                    input.shape().contentEquals(intArrayOf(1, MoveNetOutput.INPUT_SIZE, MoveNetOutput.INPUT_SIZE, 3)),
            ) { "MoveNet Lightning v4 requires UINT8 RGB [1,192,192,3]" }
            require(
                output.dataType() == DataType.FLOAT32 &&
                    output.shape().contentEquals(intArrayOf(1, 1, MoveNetOutput.KEYPOINTS, 3)),
            ) { "MoveNet Lightning v4 requires FLOAT32 [1,1,17,3] output" }
        } catch (exception: Exception) {
            // Closes the interpreter if a check fails, so a rejected model does not leave it open.
            created.close()
            throw exception
        }
    }

    private val resized =
        Bitmap.createBitmap(MoveNetOutput.INPUT_SIZE, MoveNetOutput.INPUT_SIZE, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(resized)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val target = RectF()
    private val pixels = IntArray(MoveNetOutput.INPUT_SIZE * MoveNetOutput.INPUT_SIZE)
    private val input =
        ByteBuffer.allocateDirect(MoveNetOutput.INPUT_SIZE * MoveNetOutput.INPUT_SIZE * 3)
            .order(ByteOrder.nativeOrder())
    private val output =
        ByteBuffer.allocateDirect(MoveNetOutput.KEYPOINTS * 3 * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
    private val scores = FloatArray(MoveNetOutput.KEYPOINTS * 3)
    private var closed = false

    fun detect(bitmap: Bitmap): Detection {
        check(!closed)
        val letterbox = FrameGeometry.fit(
            bitmap.width, bitmap.height, MoveNetOutput.INPUT_SIZE, MoveNetOutput.INPUT_SIZE,
        )
        target.set(
            letterbox.left, letterbox.top,
            letterbox.left + letterbox.width, letterbox.top + letterbox.height,
        )
        // Clearing to black first keeps the bars outside the letterbox from holding the previous
        // frame.
        canvas.drawColor(Color.BLACK)
        canvas.drawBitmap(bitmap, null, target, paint)
        resized.getPixels(pixels, 0, MoveNetOutput.INPUT_SIZE, 0, 0,
            MoveNetOutput.INPUT_SIZE, MoveNetOutput.INPUT_SIZE)
        input.clear()
        // Alpha is dropped; each pixel becomes three unsigned bytes R, G, B, filling 192 * 192 * 3
        // = 110592 bytes.
        for (pixel in pixels) {
            input.put((pixel shr 16 and 0xFF).toByte())
            input.put((pixel shr 8 and 0xFF).toByte())
            input.put((pixel and 0xFF).toByte())
        }
        input.rewind()
        output.clear()
        interpreter.run(input, output)
        // Rewinds after the run so the float view reads the 51 values from the start in native
        // order.
        output.rewind()
        output.asFloatBuffer().get(scores)
        return MoveNetOutput.decode(scores, letterbox)
    }

    override fun close() {
        // Repeated close calls do nothing; after close, detect fails its check.
        if (closed) return
        closed = true
        interpreter.close()
        resized.recycle()
    }

    private companion object {
        const val ASSET = "movenet_lightning_float16_v4.tflite"
    }
}
