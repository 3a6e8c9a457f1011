/*
 * Identifies one readable page by where it comes from: a standalone file, an entry inside a zip or
 * rar archive, or a numbered page of a PDF file.
 */
package com.vellaren.client.reader

import java.io.File

sealed class ComicReaderPage {
    data class FilePage(val path: File) : ComicReaderPage()
    data class ZipPage(val archive: File, val entryPath: String) : ComicReaderPage()
    data class RarPage(val archive: File, val entryPath: String) : ComicReaderPage()
    data class PdfPage(
        val file: File,
        val pageIndex: Int,
        val pageWidth: Int = 1,
        val pageHeight: Int = 1,
    ) : ComicReaderPage()
}
