@file:JvmName("UiUtilKt")

package com.vellaren.client.tool

import android.util.TypedValue
import android.widget.TextView

/** Текст с размером кегля в sp из макета. */
fun TextView.setTextSizeW(designSp: Float) {
    // Pixel unit, because px already applied density; the system font scale is therefore not
    // applied.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtil.px(context, designSp))
}
