/*
 * The replay screen. A picked video runs through ReplayAnalyzer on a worker thread with progress
 * and cancel; then a slider and the ReplayTimeline select a time, whose frame is shown with both
 * detections of the nearest sample. Marked reference swings are scored against each detector's
 * events for the chosen hand. Errors and cancellation are shown as text.
 */
package net.lanvanex.mediapipeshowcase

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

@Suppress("DEPRECATION")
class ReplayActivity : Activity() {
    private val worker = Executors.newSingleThreadExecutor()
    private var cancelled = AtomicBoolean(false)
    private var video: ReplayVideo? = null
    internal var result: ReplayResult? = null
        private set
    internal lateinit var pick: Button
    internal lateinit var status: TextView
    internal lateinit var scores: TextView
    internal lateinit var seek: SeekBar
    internal lateinit var timeline: ReplayTimeline
    internal lateinit var frameOverlay: FrameOverlay
    internal lateinit var mark: Button
    internal lateinit var rightHand: Switch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pick = Button(this).apply {
            text = "Choose a video"
            setOnClickListener {
                startActivityForResult(
                    Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("video/*"),
                    PICK_VIDEO,
                )
            }
        }
        val cancel = Button(this).apply {
            text = "Cancel"
            setOnClickListener { cancelled.set(true) }
        }
        status = TextView(this)
        scores = TextView(this)
        frameOverlay = FrameOverlay(this)
        seek = SeekBar(this).apply {
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) =
                    select(progress * ReplayAnalyzer.STEP_MS)

                override fun onStartTrackingTouch(bar: SeekBar) = Unit

                override fun onStopTrackingTouch(bar: SeekBar) = Unit
            })
        }
        timeline = ReplayTimeline(this).apply { onSeek = { ms -> seek.progress = (ms / ReplayAnalyzer.STEP_MS).toInt() } }
        mark = Button(this).apply {
            text = "Mark reference swing"
            setOnClickListener {
                timeline.references = timeline.references + timeline.selectedMs
                timeline.invalidate()
                showScores()
            }
        }
        rightHand = Switch(this).apply {
            text = "Right hand"
            isChecked = true
            setOnCheckedChangeListener { _, _ -> showEvents() }
        }
        val density = resources.displayMetrics.density
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            for (view in listOf<View>(pick, cancel, status)) addView(view)
            addView(frameOverlay, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(seek)
            addView(timeline, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (96 * density).toInt()))
            for (view in listOf<View>(mark, rightHand, scores)) addView(view)
        })
        mark.isEnabled = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (requestCode == PICK_VIDEO && resultCode == RESULT_OK && uri != null) analyze(uri)
    }

    internal fun analyze(uri: Uri) {
        cancelled.set(true)
        val flag = AtomicBoolean(false).also { cancelled = it }
        mark.isEnabled = false
        status.text = "Analysing… 0%"
        worker.execute {
            try {
                val analysed = ReplayAnalyzer.analyze(applicationContext, uri, flag) { percent ->
                    runOnUiThread { if (cancelled === flag) status.text = "Analysing… $percent%" }
                }
                val opened = ReplayVideo(applicationContext, uri)
                video?.close()
                video = opened
                runOnUiThread { show(analysed) }
            } catch (exception: CancellationException) {
                runOnUiThread { status.text = "Analysis cancelled" }
            } catch (exception: Exception) {
                runOnUiThread { status.text = exception.message ?: exception.toString() }
            }
        }
    }

    private fun show(analysed: ReplayResult) {
        result = analysed
        status.text = "Analysed ${analysed.samples.size} frames" +
            if (analysed.sourceDurationMs > analysed.durationMs) " · only the first 30 s were analysed" else ""
        timeline.durationMs = analysed.durationMs
        timeline.references = emptyList()
        timeline.invalidate()
        seek.max = (analysed.durationMs / ReplayAnalyzer.STEP_MS).toInt()
        mark.isEnabled = true
        showEvents()
        seek.progress = 0
        select(0)
    }

    private fun select(timeMs: Long) {
        val analysed = result ?: return
        timeline.selectedMs = timeMs
        timeline.invalidate()
        val sample = analysed.samples.minByOrNull { abs(it.timeMs - timeMs) } ?: return
        worker.execute {
            try {
                val bitmap = checkNotNull(video).frame(timeMs)
                runOnUiThread {
                    frameOverlay.show(
                        bitmap, false,
                        listOf(sample.mediaPipe to Color.rgb(185, 247, 118), sample.moveNet to Color.rgb(105, 218, 255)),
                        DemoMode.POSE.emptyLabel,
                    )
                }
            } catch (exception: Exception) {
                runOnUiThread { status.text = exception.message ?: exception.toString() }
            }
        }
    }

    private fun showEvents() {
        val analysed = result ?: return
        timeline.mediaPipeEvents = analysed.events(DemoMode.POSE, rightHand.isChecked)
        timeline.moveNetEvents = analysed.events(DemoMode.MOVENET, rightHand.isChecked)
        timeline.invalidate()
        showScores()
    }

    private fun showScores() {
        val analysed = result ?: return
        scores.text = listOf(
            Triple("MediaPipe", timeline.mediaPipeEvents, analysed.samples.map { it.mediaPipeMs }),
            Triple("MoveNet", timeline.moveNetEvents, analysed.samples.map { it.moveNetMs }),
        ).joinToString("\n") { (name, events, times) ->
            val score = ReplayScore.compare(events, timeline.references)
            val offset = if (score.offsetsMs.isEmpty()) "–" else "${score.offsetsMs.average().toLong()} ms"
            "$name: ${score.matched} matched, ${score.missed} missed, ${score.extra} extra, " +
                "mean offset $offset · ${times.average().toLong()} ms per frame"
        }
    }

    override fun onDestroy() {
        cancelled.set(true)
        worker.execute { video?.close() }
        worker.shutdown()
        super.onDestroy()
    }

    private companion object {
        const val PICK_VIDEO = 2
    }
}
