/*
 * Loads the native MOBI library on first use and offers cover extraction and MOBI-to-EPUB
 * conversion.
 */
package com.vellaren.client.tool

import java.io.File

object MobiNative {
    init {
        System.loadLibrary("vellaren_mobi")
    }

    /** 返回封面图片字节 */
    external fun nativeGetCover(mobiPath: String): ByteArray?

    /** 返回 0 成功 */
    external fun nativeConvertToEpub(mobiPath: String, epubPath: String): Int

    fun convertToEpub(mobi: File, epub: File): Boolean {
        // Creates the target's parent folders before the native conversion runs.
        epub.parentFile?.mkdirs()
        return nativeConvertToEpub(mobi.absolutePath, epub.absolutePath) == 0
    }

}
