package com.vellaren.client

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper's due tasks until [cond] holds; fails after [timeoutMs] of real time. */
fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}
