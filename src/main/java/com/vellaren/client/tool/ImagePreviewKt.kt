@file:JvmName("ImagePreviewKt")

package com.vellaren.client.tool

import android.widget.ImageView

/**
 * Each tap starts a new preview for imageResId.
 */
fun ImageView.enableImagePreviewOnClick(imageResId: Int) {
    isClickable = true
    setOnClickListener { ImagePreview.show(context, imageResId) }
}
