/*
 * The live demo and the app's start. A mode picker chooses the DemoMode, whose title and
 * instruction are shown; the camera's preview frames become ARGB bitmaps that one worker thread
 * hands to VisionEngine.detect with rising timestamps, dropping frames while a detect runs, and
 * each result comes back to the main thread as a CameraFrame for the frameOverlay. The engine lives on
 * the worker: switching mode closes the old one and builds the new one there.
 */
package net.lanvanex.mediapipeshowcase

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("DEPRECATION")
class MainActivity : Activity() {
    private val worker = Executors.newSingleThreadExecutor()
    private val busy = AtomicBoolean(false)
    private var engine: VisionEngine? = null
    private var lastTimestamp = 0L
    internal var camera: Camera? = null
        private set
    private var mirrored = false
    internal var mode = DemoMode.HANDS
        private set
    internal lateinit var modes: RadioGroup
    internal lateinit var modeTitle: TextView
    internal lateinit var instruction: TextView
    internal lateinit var status: TextView
    internal lateinit var frameOverlay: FrameOverlay

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        modes = RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            DemoMode.entries.forEach { mode ->
                addView(RadioButton(context).apply { id = mode.ordinal + 1; text = mode.title })
            }
            setOnCheckedChangeListener { _, id -> select(DemoMode.entries[id - 1]) }
        }
        modeTitle = TextView(this).apply { textSize = 20f }
        instruction = TextView(this)
        status = TextView(this)
        frameOverlay = FrameOverlay(this)
        val replay = Button(this).apply {
            text = "Replay a video"
            setOnClickListener { startActivity(Intent(this@MainActivity, ReplayActivity::class.java)) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            for (view in listOf<View>(modes, modeTitle, instruction, status, replay)) addView(view)
            addView(frameOverlay, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        modes.check(DemoMode.HANDS.ordinal + 1)
    }

    private fun select(mode: DemoMode) {
        this.mode = mode
        modeTitle.text = mode.title
        instruction.text = mode.instruction
        status.text = ""
        worker.execute {
            engine?.close()
            engine = null
            try {
                engine = VisionEngine(applicationContext, mode)
            } catch (exception: Exception) {
                runOnUiThread { status.text = "${mode.title} cannot start: ${exception.message}" }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != CAMERA_REQUEST) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            status.text = "Camera permission refused: the live demo needs the camera."
        }
    }

    private fun startCamera() {
        if (camera != null) return
        val count = Camera.getNumberOfCameras()
        if (count == 0) {
            status.text = "No camera found."
            return
        }
        val info = Camera.CameraInfo()
        val id = (0 until count).firstOrNull {
            Camera.getCameraInfo(it, info)
            info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        } ?: 0
        Camera.getCameraInfo(id, info)
        mirrored = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        camera = try {
            Camera.open(id)
        } catch (exception: RuntimeException) {
            status.text = "The camera cannot be opened: ${exception.message}"
            return
        }
        camera?.apply {
            val size = parameters.previewSize
            setPreviewCallback { data, _ -> onPreview(data, size.width, size.height) }
            startPreview()
        }
    }

    private fun onPreview(data: ByteArray, width: Int, height: Int) {
        if (!busy.compareAndSet(false, true)) return
        val frameMirrored = mirrored
        worker.execute {
            try {
                val current = engine ?: return@execute
                val bitmap = nv21ToBitmap(data, width, height)
                lastTimestamp = maxOf(System.currentTimeMillis(), lastTimestamp + 1)
                val frame = CameraFrame(bitmap, current.detect(bitmap, lastTimestamp), current.mode, frameMirrored)
                runOnUiThread { if (frame.mode == mode) frameOverlay.show(frame) }
            } catch (exception: Exception) {
                runOnUiThread { status.text = "Detection failed: ${exception.message}" }
            } finally {
                busy.set(false)
            }
        }
    }

    override fun onPause() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        super.onPause()
    }

    override fun onDestroy() {
        worker.execute {
            engine?.close()
            engine = null
        }
        worker.shutdown()
        super.onDestroy()
    }

    private companion object {
        const val CAMERA_REQUEST = 1

        /** NV21: a full-size luma plane, then interleaved V and U at half resolution. */
        fun nv21ToBitmap(data: ByteArray, width: Int, height: Int): Bitmap {
            val pixels = IntArray(width * height)
            for (y in 0 until height) for (x in 0 until width) {
                val luma = (data[y * width + x].toInt() and 0xFF) - 16
                val chroma = width * height + (y / 2) * width + (x / 2) * 2
                val v = (data[chroma].toInt() and 0xFF) - 128
                val u = (data[chroma + 1].toInt() and 0xFF) - 128
                val c = 1.164f * maxOf(luma, 0)
                val r = (c + 1.596f * v).toInt().coerceIn(0, 255)
                val g = (c - 0.813f * v - 0.391f * u).toInt().coerceIn(0, 255)
                val b = (c + 2.018f * u).toInt().coerceIn(0, 255)
                pixels[y * width + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        }
    }
}
