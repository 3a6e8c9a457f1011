package com.vellaren.client.tool

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

object MobiCoverExtractor {
    fun coverBitmap(file: File): Bitmap? {
        // Only a missing native library is mapped to null; undecodable bytes make decodeByteArray
        // return null too.
        val data = try {
            MobiNative.nativeGetCover(file.absolutePath)
        } catch (_: UnsatisfiedLinkError) {
            null
        } ?: return null
        return BitmapFactory.decodeByteArray(data, 0, data.size)
    }

    /**
     * An UnsatisfiedLinkError reports false; any other error propagates.
     */
    fun convertToEpub(mobi: File, epub: File): Boolean = try {
        MobiNative.convertToEpub(mobi, epub)
    } catch (_: UnsatisfiedLinkError) {
        false
    }
}
