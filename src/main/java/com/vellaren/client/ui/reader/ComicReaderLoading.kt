package com.vellaren.client.ui.reader

import com.vellaren.client.reader.ComicReaderLoader
import com.vellaren.client.reader.ComicReaderPage
import com.vellaren.client.tool.PdfPageRenderer
import java.io.File

/**
 * 加载页面列表；PDF 文件会预热当前页的渲染。
 */
internal fun loadComicPages(file: File, activity: ComicReaderActivity): List<ComicReaderPage>? {
    val pages = ComicReaderLoader.load(file)
    // Warm-up runs only after a successful load, and only for the pdf extension in any letter
    // case.
    if (pages != null && file.extension.equals("pdf", ignoreCase = true)) {
        // A current page below 0 is clamped to 0 before warming.
        PdfPageRenderer.warmup(activity, file, activity.currentPage.coerceAtLeast(0), 1)
    }
    return pages
}
