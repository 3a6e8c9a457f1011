/*
 * Each scale step forwards the detector's factor with false, while the end forwards 1f with true.
 * It then clears the activity's scrollFocusPinchHandoff flag before calling updateInteraction, so
 * the refresh sees the cleared flag.
 */
package com.vellaren.client.ui.reader

import android.view.ScaleGestureDetector

/** 将捏合缩放转交给 scrollFocusView，结束时复位并刷新交互状态。 */
internal class ScrollFocusScaleListener(private val activity: ComicReaderActivity) :
    ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        activity.binding.scrollFocusView.applyExternalPinch(detector.scaleFactor, false)
        // Returning true lets the detector treat this step as consumed, so the next factor is
        // measured from here.
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        activity.binding.scrollFocusView.applyExternalPinch(1f, true)
        activity.scrollFocusPinchHandoff = false
        activity.updateInteraction()
    }
}
