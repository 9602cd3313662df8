/*
 * Extends GridLayoutManager so D-pad focus can reach grid items that are not laid out yet. When
 * the standard focus search fails, onFocusSearchFailed works out the neighbouring adapter position
 * with getNextPosition and returns that view if it is attached. If the view is not attached, it
 * starts a smooth scroll toward it and leaves focus to the base class. The scroll runs through the
 * overridden smoothScrollToPosition, whose scroller snaps the target to the top.
 */
package com.norlevio.rbn_iptv

import android.content.Context
import android.graphics.PointF
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class TvGridLayoutManager(
    context: Context,
    spanCount: Int
) : GridLayoutManager(context, spanCount) {

    override fun onFocusSearchFailed(
        focused: View,
        focusDirection: Int,
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State
    ): View? {

        val nextPosition = getNextPosition(focused, focusDirection)

        if (nextPosition == RecyclerView.NO_POSITION) {
            return null
        }

        // Try to get the view if already laid out
        val targetView = findViewByPosition(nextPosition)

        // Only a focused view that is a direct child gives a RecyclerView here; otherwise no
        // scroll starts.
        val parent = focused.parent as? RecyclerView

        // Scroll towards the target when it is not laid out yet
        if (targetView == null && parent != null) {
            parent.smoothScrollToPosition(nextPosition)
        }

        return targetView ?: super.onFocusSearchFailed(
            focused,
            focusDirection,
            recycler,
            state
        )
    }

    /**
     * Uses GridLayoutManager's current spanCount. With spanCount 4 and position 9, left gives 8,
     * right 10, up 5 and down 13. With single-span items, left from position 8 gives 7, the last
     * item of the row above.
     */
    private fun getNextPosition(view: View, direction: Int): Int {

        val currentPosition = getPosition(view)

        return when (direction) {

            View.FOCUS_LEFT -> currentPosition - 1

            View.FOCUS_RIGHT -> currentPosition + 1

            View.FOCUS_UP -> currentPosition - spanCount

            View.FOCUS_DOWN -> currentPosition + spanCount

            else -> RecyclerView.NO_POSITION
        }
    }

    override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State?,
        position: Int
    ) {

        val smoothScroller = object : LinearSmoothScroller(recyclerView.context) {

            override fun getVerticalSnapPreference(): Int {
                // Puts the target's top at the list's top instead of scrolling only until it is
                // visible.
                return SNAP_TO_START
            }

            override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                // Gives LinearSmoothScroller a direction toward positions that are not laid out
                // yet.
                return this@TvGridLayoutManager
                    .computeScrollVectorForPosition(targetPosition)
            }
        }

        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }
}
