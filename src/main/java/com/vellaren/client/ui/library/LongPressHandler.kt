/*
 * Reports the adapter position of the RecyclerView row under a long press. Each touch is passed to
 * a GestureDetector from onInterceptTouchEvent, which always returns false, so scrolling and row
 * clicks still reach the list and its children.
 */
package com.vellaren.client.ui.library

import android.view.GestureDetector
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

class LongPressHandler(
    private val recyclerView: RecyclerView,
    private val onLongPress: (Int) -> Unit
) : RecyclerView.OnItemTouchListener {

    private val detector = GestureDetector(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {
            // A press over empty space finds no child and reports nothing; a row without an
            // adapter position gives NO_POSITION and is skipped.
            val child = recyclerView.findChildViewUnder(e.x, e.y) ?: return
            val position = recyclerView.getChildAdapterPosition(child)
            if (position != RecyclerView.NO_POSITION) this@LongPressHandler.onLongPress(position)
        }
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        detector.onTouchEvent(e)
        return false
    }

    /**
     * Left empty because this listener never claims a gesture, so no events are routed here.
     */
    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) = Unit
    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) = Unit
}
