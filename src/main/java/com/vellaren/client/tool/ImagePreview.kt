/*
 * Opens ImagePreviewActivity for a drawable resource, either directly or from a tap on an
 * ImageView that has been set up for it.
 */
package com.vellaren.client.tool

import android.content.Context
import android.widget.ImageView

import com.vellaren.client.ui.base.ImagePreviewActivity

object ImagePreview {
    fun show(context: Context, imageResId: Int) {
        context.startActivity(ImagePreviewActivity.intent(context, imageResId))
    }
}

fun ImageView.enableImagePreviewOnClick(imageResId: Int) {
    isClickable = true
    // The view's own context starts the activity each time the image is tapped.
    setOnClickListener { ImagePreview.show(context, imageResId) }
}
