/*
 * Turns a mostly horizontal drag inside this FrameLayout into left or right swipe callbacks.
 * onInterceptTouchEvent records the down point. On a move, it takes the gesture from its children
 * once horizontal travel passes MIN_SWIPE_DISTANCE and beats vertical travel, unless a child under
 * the finger can still scroll that way. onTouchEvent then measures from the stored start to the up
 * point and calls the listener. mStartX and mStartY are shared by both paths; onTouchEvent also
 * sets them when it receives the down event directly.
 */
package com.dalnolio.truedx.android.ui.base

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.abs

class SwipeViewGroup : FrameLayout {

    private var mStartX: Float = 0f
    private var mStartY: Float = 0f

    private var mListener: OnSwipeListener? = null

    interface OnSwipeListener {
        fun onSwipeLeft()
        fun onSwipeRight()
    }

    fun setSwipeListener(listener: OnSwipeListener) {
        mListener = listener
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mStartX = ev.x
                mStartY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                val x = ev.x
                val y = ev.y
                val dx = ev.x - mStartX
                val dy = ev.y - mStartY

                // Checked first so a scrollable child under the finger keeps the drag; checkV is
                // false so this view's own scrollability is not counted.
                if (dx != 0f && canScroll(this, false, dx.toInt(), x.toInt(), y.toInt())) {
                    return false
                }

                // With the 100 pixel threshold, dx 120 and dy 30 intercepts, while dx 80, or dx
                // 120 with dy 150, falls through to the superclass.
                if (abs(dx) > abs(dy)) {
                    if (dx > MIN_SWIPE_DISTANCE) {
                        return true
                    } else if (dx < -MIN_SWIPE_DISTANCE) {
                        return true
                    }
                }
            }
        }

        return super.onInterceptTouchEvent(ev)
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        super.onTouchEvent(event)

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mStartX = event.x
                mStartY = event.y
            }
            MotionEvent.ACTION_UP -> {
                // Every up event reaches performClick before the swipe check, so a swipe also
                // counts as a click.
                performClick()

                val dx = event.x - mStartX
                val dy = event.y - mStartY

                if (abs(dx) > abs(dy)) {
                    if (dx > MIN_SWIPE_DISTANCE) {
                        mListener?.onSwipeRight()
                    } else if (dx < -MIN_SWIPE_DISTANCE) {
                        mListener?.onSwipeLeft()
                    }
                }
            }
        }

        // Returning true keeps the whole gesture here, so the up event arrives.
        return true
    }

    // True if a child under (x, y), or v itself when checkV is set, can scroll horizontally by dx
    private fun canScroll(v: View, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
        if (v is ViewGroup) {
            val scrollX = v.scrollX
            val scrollY = v.scrollY
            val count = v.childCount
            // Children are tried from last to first, so the ones drawn on top win.
            for (i in count - 1 downTo 0) {
                val child = v.getChildAt(i)
                if (x + scrollX >= child.left && x + scrollX < child.right &&
                        y + scrollY >= child.top && y + scrollY < child.bottom &&
                        canScroll(child, true, dx, x + scrollX - child.left, y + scrollY - child.top)) {
                    return true
                }
            }
        }

        // The sign is flipped because a finger moving right (positive dx) needs content that can
        // scroll toward the start.
        return checkV && v.canScrollHorizontally(-dx)
    }

    companion object {
        private var MIN_SWIPE_DISTANCE = 100
    }
}
