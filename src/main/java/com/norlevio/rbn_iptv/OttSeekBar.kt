/*
 * Draws the seek bar from two 0..1 fractions, played and buffered, with the track inset by the
 * thumb radius at both ends so the thumb stays inside the view at 0 and at 1. Touch turns each
 * event's x into a fraction but tells the listener only on release. setProgress is ignored while a
 * drag is under way, while a D-pad step reports at once. Focus enlarges the thumb and thickens the
 * track.
 */
package com.norlevio.rbn_iptv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

/**
 * Player seek bar: draws the track, the buffered and played fractions and a thumb. A drag (on
 * release) or D-pad LEFT/RIGHT while focused reports the new 0..1 fraction to the listener.
 */
class OttSeekBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Played fraction, written by setProgress, by touch and by keys, each of which clamps it to
     * 0..1.
     */
    private var progress = 0f
    private var buffered = 0f
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; setProgress returns early while it
     * is set.
     */
    private var dragging = false
    private var onSeekChanged: ((Float) -> Unit)? = null

    private val density = resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#55FFFFFF") }
    private val bufferPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#99FFFFFF") }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E50914") }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    fun setOnSeekChanged(listener: (Float) -> Unit) {
        onSeekChanged = listener
    }

    fun setProgress(value: Float) {
        // The player's updater must not pull the thumb away from the finger mid-drag.
        if (dragging) return
        progress = value.coerceIn(0f, 1f)
        invalidate()
    }

    fun setBufferedProgress(value: Float) {
        buffered = value.coerceIn(0f, 1f)
        invalidate()
    }

    /**
     * Radius in pixels is 9 dp when focused and 6 dp otherwise, so at density 2 it is 18 or 12 px.
     * onDraw and onTouchEvent both use it, so drawing and touch mapping agree.
     */
    private fun thumbRadius() = (if (isFocused) 9f else 6f) * density

    override fun onDraw(canvas: Canvas) {
        val r = thumbRadius()
        val start = paddingLeft + r
        // Example: width 200, no padding and radius 12 give start 12 and span 176, so progress 0.5
        // puts the thumb at x 100.
        val span = (width - paddingRight - r - start).coerceAtLeast(0f)
        val cy = height / 2f
        val half = (if (isFocused) 3f else 2f) * density

        canvas.drawRect(start, cy - half, start + span, cy + half, trackPaint)
        canvas.drawRect(start, cy - half, start + span * buffered, cy + half, bufferPaint)
        canvas.drawRect(start, cy - half, start + span * progress, cy + half, progressPaint)
        canvas.drawCircle(start + span * progress, cy, r, thumbPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val r = thumbRadius()
        // Same span as onDraw, but floored at 1 so the division below is never by zero; with the
        // numbers above, x 100 maps to (100 - 12) / 176 = 0.5.
        val span = (width - paddingLeft - paddingRight - 2 * r).coerceAtLeast(1f)
        progress = ((event.x - paddingLeft - r) / span).coerceIn(0f, 1f)

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = true
                // Keeps a scrolling parent from taking over the gesture in mid-drag.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_UP -> {
                dragging = false
                onSeekChanged?.invoke(progress)
            }
            MotionEvent.ACTION_CANCEL -> dragging = false
        }
        invalidate()
        // Returning true for every action, ACTION_DOWN included, is what makes the view receive
        // the MOVE and UP events that follow.
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Each press moves 1% of the duration; other keys go on to the activity.
        val step = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> -0.01f
            KeyEvent.KEYCODE_DPAD_RIGHT -> 0.01f
            else -> return super.onKeyDown(keyCode, event)
        }
        if (!isEnabled) return super.onKeyDown(keyCode, event)

        progress = (progress + step).coerceIn(0f, 1f)
        invalidate()
        onSeekChanged?.invoke(progress)
        return true
    }
}
