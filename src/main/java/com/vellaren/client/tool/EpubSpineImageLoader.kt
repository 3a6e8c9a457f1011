/*
 * Builds an ordered list of image files from an unpacked EPUB directory. It finds container.xml,
 * reads the OPF path from it, and parses the OPF's manifest, spine and cover-image ids with
 * regular expressions. Each spine entry is mapped to a chapter file, and the images that chapter
 * references are collected in spine order. Cover, title and navigation entries are dropped, as are
 * chapters that yield no images. If this gives nothing, every image under the root is returned
 * sorted by path, and null is returned when even that list is empty.
 */
package com.vellaren.client.tool

import java.io.File
import java.net.URLDecoder

/**
 * 从 EPUB(container.xml + OPF)中按 spine 顺序提取章节图片。
 */
object EpubSpineImageLoader {
    private val imgExt = ComicFileSupport.imageExtensions

    fun imageFiles(root: File): List<File>? {
        val chapters = epubChapterFiles(root)
        val ordered = buildList {
            chapters?.forEach { addAll(imageFilesInChapter(it, root)) }
        }
        // No deduplication is done, so an image referenced by several chapters appears once for
        // each reference.
        if (ordered.isNotEmpty()) return ordered
        return sortedImageFiles(root).ifEmpty { null }
    }

    private fun epubChapterFiles(root: File): List<File>? {
        // The first container.xml found by a top-down walk is used, and the name is matched
        // case-insensitively.
        val containerFile = findFile("container.xml", root) ?: return null
        val container = containerFile.readText()
        // Only the first full-path attribute is read, so when there are several rootfiles only the
        // first OPF is used.
        val opfRel = match(container, """full-path="([^"]+)"""") ?: return null
        val opfFile = File(root, opfRel)
        if (!opfFile.isFile) return null

        val opf = opfFile.readText()
        // Manifest hrefs are relative to the OPF's directory. For example, "OEBPS/content.opf"
        // gives "OEBPS", while a root-level "content.opf" gives "", so its hrefs resolve against
        // the root.
        val opfDir = opfRel.substringBeforeLast('/', "")
        val manifest = parseManifest(opf)
        val coverIds = parseCoverManifestIds(opf)
        val spine = parseSpine(opf)

        // Entries are dropped when the idref is missing from the manifest, when they are skipped,
        // or when the file does not exist. The trailing ifEmpty(null) makes imageFiles fall back
        // to the directory scan.
        return spine.mapNotNull { idref ->
            val href = manifest[idref] ?: return@mapNotNull null
            if (shouldSkipSpine(idref, href, coverIds)) return@mapNotNull null
            File(root, resolvePath(opfDir, href)).takeIf { it.isFile }
        }.filter { imageFilesInChapter(it, root).isNotEmpty() }.ifEmpty { null }
    }

    private val skipKeys = listOf(
        "titlepage", "title-page", "cover", "nav", "toc", "ncx",
        "copyright", "colophon", "dedication", "acknowledgment", "acknowledgement",
    )

    private fun shouldSkipSpine(idref: String, href: String, coverIds: Set<String>): Boolean {
        if (idref in coverIds) return true
        val key = idref.lowercase()
        val hrefLower = href.lowercase()
        val fileName = href.substringAfterLast('/').lowercase()
        // Keys are matched as substrings, so an idref "nav-1" or an href "Text/toc.xhtml" is
        // skipped.
        if (skipKeys.any { key.contains(it) || hrefLower.contains(it) || fileName.contains(it) }) return true
        if (fileName.startsWith("cover.")) return true
        return false
    }

    private fun imageFilesInChapter(chapter: File, root: File): List<File> {
        // A spine item that is itself an image is returned directly, unless its name marks it as a
        // cover or title page.
        if (chapter.extension.lowercase() in imgExt && !isCoverImagePath(chapter.path)) {
            return listOf(chapter)
        }
        val html = try {
            chapter.readText()
        } catch (_: Exception) {
            return emptyList()
        }
        val baseDir = chapter.parentFile ?: return emptyList()
        // Image sources are resolved against the chapter's own directory, not the OPF's.
        return parseImageRefs(html).mapNotNull { src ->
            resolveFile(root, baseDir, src)
                ?.takeIf { it.isFile && it.extension.lowercase() in imgExt }
                ?.takeIf { !isCoverImagePath(it.path) }
        }
    }

    private fun sortedImageFiles(root: File): List<File> {
        return root.walkTopDown()
            .filter { it.isFile && it.extension.lowercase() in imgExt && !isCoverImagePath(it.path) }
            .sortedBy { it.path }
            .toList()
    }

    private fun isCoverImagePath(path: String): Boolean {
        // Only the last '/'-separated segment is checked. For example, "Images/Cover.jpg" matches
        // but "cover1.jpg" does not.
        val name = path.substringAfterLast('/').lowercase()
        if (name.startsWith("cover.")) return true
        return name.contains("titlepage") || name.contains("title-page")
    }

    private fun parseCoverManifestIds(xml: String): Set<String> {
        val ids = linkedSetOf<String>()
        // An item counts as a cover when its attribute text contains "cover-image", as in
        // properties="cover-image".
        Regex("""<item\b([^>]*)/?>""", RegexOption.IGNORE_CASE).findAll(xml).forEach { m ->
            val attrs = m.groupValues[1]
            if (attrs.contains("cover-image", ignoreCase = true)) {
                match(attrs, """id="([^"]+)"""")?.let { ids.add(it) }
            }
        }
        return ids
    }

    private fun parseManifest(xml: String): Map<String, String> {
        val map = linkedMapOf<String, String>()
        // Two alternatives cover id-before-href and href-before-id. A non-empty group 3 means the
        // second alternative matched.
        Regex(
            """<item[^>]*id="([^"]+)"[^>]*href="([^"]+)"|<item[^>]*href="([^"]+)"[^>]*id="([^"]+)"""",
            RegexOption.IGNORE_CASE,
        ).findAll(xml).forEach { m ->
            if (m.groupValues[3].isNotEmpty()) {
                map[m.groupValues[4]] = m.groupValues[3]
            } else {
                map[m.groupValues[1]] = m.groupValues[2]
            }
        }
        return map
    }

    private fun parseSpine(xml: String): List<String> {
        val order = mutableListOf<String>()
        Regex("""<itemref\b([^>]*)/?>""", RegexOption.IGNORE_CASE).findAll(xml).forEach { m ->
            val attrs = m.groupValues[1]
            val linear = match(attrs, """linear="([^"]+)"""")
            // Itemrefs with linear="no" are left out, and a missing linear attribute counts as
            // linear.
            if (linear?.equals("no", ignoreCase = true) == true) return@forEach
            match(attrs, """idref="([^"]+)"""")?.let(order::add)
        }
        return order
    }

    private fun parseImageRefs(html: String): List<String> {
        val refs = mutableListOf<String>()
        // References are collected pattern by pattern, not in document order. Double-quoted img
        // sources come first, then single-quoted ones, then SVG image hrefs.
        listOf(
            """<img[^>]*src="([^"]+)"""",
            """<img[^>]*src='([^']+)'""",
            """<image[^>]*(?:xlink:)?href="([^"]+)"""",
        ).forEach { pattern ->
            Regex(pattern, RegexOption.IGNORE_CASE).findAll(html).forEach { refs.add(it.groupValues[1]) }
        }
        return refs
    }

    private fun resolveFile(root: File, base: File, rawHref: String): File? {
        val href = try {
            // "+" is kept: hrefs are URL paths, where it is a plain character, not a space.
            URLDecoder.decode(rawHref.replace("+", "%2B"), "UTF-8")
        } catch (_: Exception) {
            rawHref
        }
        // Inline data URIs and remote URLs return null, so they add no images.
        if (href.startsWith("data:") || href.startsWith("http://") || href.startsWith("https://")) return null
        // A leading slash makes the href relative to the EPUB root rather than to the chapter.
        return if (href.startsWith("/")) File(root, href.drop(1)) else File(base, href)
    }

    private fun resolvePath(base: String, rawHref: String): String {
        val href = try {
            URLDecoder.decode(rawHref.replace("+", "%2B"), "UTF-8")
        } catch (_: Exception) {
            rawHref
        }
        // For example, base "OEBPS" and href "Text/ch1.xhtml" give "OEBPS/Text/ch1.xhtml".
        // Segments like "../" are kept and left for the file system to resolve.
        return when {
            href.startsWith("/") -> href.drop(1)
            base.isEmpty() -> href
            base.endsWith("/") -> base + href
            else -> "$base/$href"
        }
    }

    private fun findFile(name: String, root: File): File? {
        return root.walkTopDown().firstOrNull { it.isFile && it.name.equals(name, true) }
    }

    private fun match(text: String, pattern: String): String? {
        // Returns only group 1 of the first case-insensitive match, or null when nothing matches.
        val re = Regex(pattern, RegexOption.IGNORE_CASE)
        return re.find(text)?.groupValues?.getOrNull(1)
    }
}
