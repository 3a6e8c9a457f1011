/*
 * Classifies file names by extension: which are accepted, which open as images, which need a
 * remote cover and which get a drawn archive badge. Every check ignores case, and the compound
 * ".tar.gz" suffix is tested before the last-dot extension, which alone would see only "gz".
 */
package com.vellaren.client.tool

object ComicFileSupport {
    val comicExtensions = setOf(
        "epub",
        "pdf",
        "mobi",
        "azw",
        "azw3",
        "cbz",
        "cbr",
        "zip",
        "rar",
        "7z",
        "tar",
        "gz",
        "tgz"
    )
    val archiveBadgeExtensions = setOf(
        "cbz",
        "cbr",
        "zip",
        "rar",
        "7z",
        "tar",
        "gz",
        "tgz"
    )

    val imageExtensions = setOf(
        "jpg",
        "jpeg",
        "png",
        "gif",
        "webp",
        "heic",
        "bmp",
        "tif",
        "tiff"
    )
    /**
     * A getter, so every access builds a fresh union of both sets.
     */
    val allExtensions: Set<String>
        get() = comicExtensions + imageExtensions

    fun isExtraArchive(fileName: String): Boolean {
        val value = fileName.lowercase()
        if (value.endsWith(".tar.gz") || value.endsWith(".tgz")) return true
        val ext = value.substringAfterLast('.', "")
        return ext == "7z" || ext == "tar" || ext == "gz"
    }

    fun badgeLabel(fileName: String): String {
        val value = fileName.lowercase()
        if (value.endsWith(".tar.gz")) return "TAR.GZ"
        if (value.endsWith(".tgz")) return "TGZ"
        // The label comes from the original name uppercased, so "vol1.Cbr" gives "CBR" and a name
        // with no dot gives an empty label.
        return fileName.substringAfterLast('.', "").uppercase()
    }

    fun isSupported(fileName: String): Boolean {
        val value = fileName.lowercase()
        if (value.endsWith(".tar.gz")) return true
        val ext = value.substringAfterLast('.', "")
        // For example, "vol.cbz" and "page.PNG" pass, while "notes.txt" and a name with no dot
        // fail.
        return ext in allExtensions
    }

    fun isImageReader(fileName: String): Boolean =
        fileName.substringAfterLast('.', "").lowercase() in imageExtensions

    fun needsRemoteCoverFetch(fileName: String): Boolean {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        if (ext in imageExtensions) return true
        // True for image extensions and for epub, pdf, mobi, azw and azw3. Archive formats such as
        // cbz give false.
        return ext in setOf("epub", "pdf", "mobi", "azw", "azw3")
    }

    fun usesArchiveBadge(fileName: String): Boolean {
        val value = fileName.lowercase()
        if (value.endsWith(".tar.gz") || value.endsWith(".tgz")) return true
        return value.substringAfterLast('.', "") in archiveBadgeExtensions
    }
}
