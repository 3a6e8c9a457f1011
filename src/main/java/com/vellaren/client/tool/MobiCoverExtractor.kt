package com.vellaren.client.tool

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

object MobiCoverExtractor {
    fun coverBitmap(file: File): Bitmap? {
        // Only a missing native library is mapped to null (UnsatisfiedLinkError on the first call,
        // NoClassDefFoundError on later ones); undecodable bytes make decodeByteArray return null too.
        val data = try {
            MobiNative.nativeGetCover(file.absolutePath)
        } catch (_: LinkageError) {
            null
        } ?: return null
        return BitmapFactory.decodeByteArray(data, 0, data.size)
    }

    /**
     * A missing native library (UnsatisfiedLinkError, then NoClassDefFoundError on later calls)
     * reports false; any other error propagates.
     */
    fun convertToEpub(mobi: File, epub: File): Boolean = try {
        MobiNative.convertToEpub(mobi, epub)
    } catch (_: LinkageError) {
        false
    }
}
