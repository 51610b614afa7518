/*
 * A custom view that draws three horizontal tracks of event dots (two detectors and the marked
 * references) against a shared time axis, plus a cursor at selectedMs. Callers assign the lists,
 * selectedMs and durationMs directly; plain assignment does not trigger a redraw. A completed tap
 * maps its x position back to a time and hands it to onSeek.
 */
package net.lanvanex.mediapipeshowcase

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

/** Timelines for both detectors and manually marked references. */
internal class ReplayTimeline(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    /**
     * An 88 dp strip on the left holds the row labels; times map onto the remaining width.
     */
    private val labelWidth get() = 88f * density
    var mediaPipeEvents: List<Long> = emptyList()
    var moveNetEvents: List<Long> = emptyList()
    var references: List<Long> = emptyList()
    var selectedMs: Long = 0
    var durationMs: Long = 1
    var onSeek: ((Long) -> Unit)? = null

    init {
        contentDescription =
            "Swing timeline. Use the time slider to review frames and mark reference swings."
        isClickable = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rows = listOf(
            "MediaPipe" to mediaPipeEvents,
            "MoveNet" to moveNetEvents,
            "Marked" to references,
        )
        val colours = intArrayOf(Color.rgb(185, 247, 118), Color.rgb(105, 218, 255), Color.WHITE)
        paint.textSize = 12f * density
        rows.forEachIndexed { index, (label, events) ->
            val y = height * (index + 0.5f) / 3f
            paint.color = colours[index]
            canvas.drawText(label, 0f, y + 4f * density, paint)
            paint.strokeWidth = density
            // The guide line is drawn faint, and alpha is restored before the dots are drawn.
            paint.alpha = 70
            canvas.drawLine(labelWidth, y, width.toFloat(), y, paint)
            paint.alpha = 255
            events.forEach { event -> canvas.drawCircle(position(event), y, 4f * density, paint) }
        }
        paint.color = Color.rgb(255, 195, 100)
        paint.strokeWidth = 2f * density
        canvas.drawLine(position(selectedMs), 0f, position(selectedMs), height.toFloat(), paint)
    }

    /**
     * Both coercions keep the division valid for a zero width or duration. Example: width 1000 px
     * at density 1 gives labelWidth 88, so 5000 of 10000 ms lands at 88 + 912 × 0.5 = 544.
     */
    private fun position(timeMs: Long): Float =
        labelWidth + (width - labelWidth).coerceAtLeast(1f) * timeMs / durationMs.coerceAtLeast(1L)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The view claims ACTION_DOWN so that it receives the matching ACTION_UP.
        if (event.action == MotionEvent.ACTION_DOWN) return true
        if (event.action == MotionEvent.ACTION_UP) {
            // This is the inverse of position, clamped so that taps on the labels seek to 0 and
            // taps past the end seek to durationMs.
            val fraction =
                ((event.x - labelWidth) / (width - labelWidth).coerceAtLeast(1f)).coerceIn(0f, 1f)
            onSeek?.invoke((durationMs * fraction).toLong())
            performClick()
            return true
        }
        return false
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
