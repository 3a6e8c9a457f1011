/*
 * Extracts a cover image from an EPUB archive on disk as a Bitmap. coverBitmap reads
 * META-INF/container.xml to find the package document, then asks parseCoverHref for a cover href
 * and resolves it against that document's folder with resolvePath. If no href is found, or that
 * entry is missing or won't decode, firstImage scans every image entry instead. All XML is read
 * with case-insensitive regexes through match, and the ForRemote functions expose the same parsing
 * for callers that hold the XML themselves.
 */
package com.vellaren.client.tool

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.URLDecoder
import java.util.zip.ZipFile

object EPUBCoverExtractor {

    fun parseOPFPathForRemote(xml: String): String? = match(xml, """full-path="([^"]+)"""")

    fun parseCoverHrefForRemote(xml: String): String? = parseCoverHref(xml)

    fun resolvePathForRemote(base: String, href: String): String = resolvePath(base, href)

    /**
     * Any exception, such as a file that is not a zip, yields null.
     */
    fun coverBitmap(file: File): Bitmap? = try {
        ZipFile(file).use { zip ->
            val containerEntry = zip.getEntry("META-INF/container.xml") ?: return@use null
            val containerXml = zip.getInputStream(containerEntry).bufferedReader().readText()
            val opfPath = match(containerXml, """full-path="([^"]+)"""") ?: return@use null
            val opfEntry = zip.getEntry(opfPath) ?: return@use null
            val opfXml = zip.getInputStream(opfEntry).bufferedReader().readText()
            // "OEBPS/content.opf" gives "OEBPS"; "content.opf" has no slash and gives "".
            val opfDir = opfPath.substringBeforeLast('/', "")

            val coverHref = parseCoverHref(opfXml)
            if (coverHref != null) {
                // use is inline, so this return leaves coverBitmap directly and the zip is still
                // closed.
                decodeEntry(zip, resolvePath(opfDir, coverHref))?.let { return it }
            }

            firstImage(zip, opfDir)
        }
    } catch (e: Exception) {
        null
    }

    // Tries EPUB3 cover-image property, then EPUB2 <meta name="cover">, then any jpeg/png item.
    private fun parseCoverHref(xml: String): String? {
        // Attribute order varies between files, so both orders are tried; [^>]* keeps each match
        // inside one tag.
        match(xml, """properties="cover-image"[^>]*href="([^"]+)"""")?.let { return it }
        match(xml, """href="([^"]+)"[^>]*properties="cover-image"""")?.let { return it }

        match(xml, """<meta[^>]*name="cover"[^>]*content="([^"]+)"""")?.let { coverId ->
            val escaped = Regex.escape(coverId)
            match(xml, """id="$escaped"[^>]*href="([^"]+)"""")?.let { return it }
            match(xml, """href="([^"]+)"[^>]*id="$escaped"""")?.let { return it }
        }

        match(xml, """media-type="image/(?:jpeg|jpg|png)"[^>]*href="([^"]+)"""")?.let { return it }
        match(xml, """href="([^"]+)"[^>]*media-type="image/(?:jpeg|jpg|png)"""")?.let { return it }
        return null
    }

    private fun resolvePath(opfDir: String, href: String): String {
        val decoded = try {
            // Percent escapes are decoded so the href matches zip entry names ("+" stays a plus). A
            // malformed escape keeps the raw href.
            URLDecoder.decode(href.replace("+", "%2B"), "UTF-8")
        } catch (_: Exception) {
            href
        }

        // Zip entry names carry no leading slash, so "/img/c.jpg" becomes "img/c.jpg".
        if (decoded.startsWith("/")) return decoded.drop(1)
        if (opfDir.isEmpty()) return decoded
        // opfDir "OEBPS" with href "img/c.jpg" gives "OEBPS/img/c.jpg".
        return if (opfDir.endsWith("/")) "$opfDir$decoded" else "$opfDir/$decoded"
    }

    private val imgExt = setOf("jpg", "jpeg", "png", "webp", "gif")

    // Images named "cover" first, then those inside the preferred folder, then by name.
    private fun firstImage(zip: ZipFile, preferFolder: String): Bitmap? {
        val dir = when {
            preferFolder.isEmpty() -> ""
            preferFolder.endsWith("/") -> preferFolder
            else -> "$preferFolder/"
        }

        val candidates = zip.entries().asSequence()
            .filter { !it.isDirectory }
            .map { it.name }
            .filter { name ->
                val ext = name.substringAfterLast('.').lowercase()
                ext in imgExt
            }
            .sortedWith(compareBy<String> {
                !it.lowercase().contains("cover")
            }.thenBy {
                dir.isNotEmpty() && !it.startsWith(dir)
            }.thenBy { it })
            .toList()

        for (name in candidates) {
            decodeEntry(zip, name)?.let { return it }
        }
        return null
    }

    private fun decodeEntry(zip: ZipFile, path: String): Bitmap? {
        val entry = zip.getEntry(path) ?: return null
        val bytes = zip.getInputStream(entry).readBytes()
        // Returns null for bytes it cannot decode, letting firstImage try the next candidate.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    private fun match(text: String, pattern: String): String? {
        val regex = Regex(pattern, RegexOption.IGNORE_CASE)
        // Yields the first capture group of the first match, or null when nothing matches.
        return regex.find(text)?.groupValues?.getOrNull(1)
    }
}
