/*
 * Finds and decodes the cover image of a remote MOBI/KF8 file by reading only byte ranges through
 * a fetch callback supplied by the caller. coverBitmap reads the PDB header, then the record
 * offset table, then the start of record 0. resolveCoverIndex finds the EXTH cover entry and adds
 * it to the first resource record index. It uses the KF8 header's entry when a BOUNDARY record
 * comes before that header. The cover record is then fetched and decoded. A failed fetch, an
 * out-of-range value or a malformed header gives null rather than an exception.
 */
package com.vellaren.client.tool

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * 通过按范围读取远端 MOBI/KF8 文件提取封面。
 * Huff/cdic 压缩的记录不处理，直接返回 null。
 */
object MobiRemoteCoverExtractor {
    /**
     * The record count is a big-endian 16-bit value at offset 76, and the offset table starts
     * right after this header, with 8 bytes per record.
     */
    private const val pdbHeaderSize = 78
    /**
     * Caps the record 0 download at 256 KiB, so the MOBI and EXTH headers are read without
     * fetching a whole large record.
     */
    private const val record0HeaderFetchBytes = 256 * 1024
    /**
     * The leading 16 bytes of record 0 are cut off, so that MOBI offsets count from the start of
     * the returned slice.
     */
    private const val record0HeaderLen = 16
    private const val huffCompression = 0x4448
    private const val exthCoverTag = 201
    private const val exthKf8BoundaryTag = 121

    private val boundaryMagic = "BOUNDARY".toByteArray()

    suspend fun coverBitmap(
        fileSize: Int,
        fetch: suspend (offset: Int, length: Int) -> Result<ByteArray>,
    ): Bitmap? {
        if (fileSize <= 94) return null
        val header = fetch(0, pdbHeaderSize).getOrNull() ?: return null
        if (header.size < pdbHeaderSize) return null
        val numRecords = readBE16(header, 76)
        // The bound limits the offset table fetch. For example, 99,999 records needs 799,992
        // bytes.
        if (numRecords <= 0 || numRecords >= 100_000) return null
        // For example, 300 records means 2,400 table bytes fetched from offset 78.
        val offsetsBytes = numRecords * 8
        if (fileSize < pdbHeaderSize + offsetsBytes) return null
        val offsetTable = fetch(pdbHeaderSize, offsetsBytes).getOrNull() ?: return null
        // A short table fetch gives an empty list, and then the length of record 0 below is null,
        // which ends the search.
        val offsets = recordOffsets(offsetTable, numRecords)
        val len0 = recordLength(offsets, 0, fileSize) ?: return null
        if (len0 <= record0HeaderLen) return null
        val rec0Start = offsets[0]
        val mobiSlice = loadRecord0Header(rec0Start, len0, fetch) ?: return null
        val coverIx = resolveCoverIndex(mobiSlice, offsets, numRecords, fileSize, fetch)
        // The computed index comes from file data, so it can point past the last record.
        if (coverIx == null || coverIx !in 0 until numRecords) return null
        val coverLen = recordLength(offsets, coverIx, fileSize) ?: return null
        // Covers above 8 MiB are not fetched.
        if (coverLen <= 0 || coverLen > 8 * 1024 * 1024) return null
        val coverBytes = fetch(offsets[coverIx], coverLen).getOrNull() ?: return null
        return decodeImage(coverBytes)
    }

    private suspend fun resolveCoverIndex(
        mobiSlice: ByteArray,
        offsets: List<Int>,
        numRecords: Int,
        fileSize: Int,
        fetch: suspend (Int, Int) -> Result<ByteArray>,
    ): Int? {
        val mobiAt = firstMobiHeader(mobiSlice) ?: return null
        // Offset 92 of the MOBI header holds the first resource record index, and all-ones means
        // the file has none.
        val firstResource = readBE32(mobiSlice, mobiAt + 92)
        if (firstResource == 0xFFFF_FFFFL) return null

        // EXTH tag 121 gives the index of the KF8 section's record 0. The record just before it
        // must begin with BOUNDARY.
        val boundary = exthValue(mobiSlice, mobiAt, exthKf8BoundaryTag)
        if (boundary == null) {
            return coverIndexFrom(mobiAt, mobiSlice, firstResource)
        }

        val kf8StartIx = boundary.toInt()
        // For example, a boundary value of 250 means KF8 record 0 is at 250 and the BOUNDARY
        // record is at 249.
        val boundaryIx = kf8StartIx - 1
        if (boundaryIx < 0 || kf8StartIx >= numRecords) {
            return coverIndexFrom(mobiAt, mobiSlice, firstResource)
        }

        val kf8Len = recordLength(offsets, kf8StartIx, fileSize)
        if (kf8Len == null || kf8Len <= record0HeaderLen) {
            return coverIndexFrom(mobiAt, mobiSlice, firstResource)
        }

        val boundaryLen = recordLength(offsets, boundaryIx, fileSize)
        if (boundaryLen == null || boundaryLen < 8) {
            return coverIndexFrom(mobiAt, mobiSlice, firstResource)
        }
        // Only 8 bytes are fetched, because only the magic word is compared.
        val boundaryBytes = fetch(offsets[boundaryIx], 8).getOrNull()
        if (boundaryBytes == null || boundaryBytes.size < boundaryMagic.size ||
            !boundaryBytes.copyOfRange(0, boundaryMagic.size).contentEquals(boundaryMagic)
        ) {
            return coverIndexFrom(mobiAt, mobiSlice, firstResource)
        }

        val kf8Slice = loadRecord0Header(offsets[kf8StartIx], kf8Len, fetch)
            ?: return coverIndexFrom(mobiAt, mobiSlice, firstResource)
        val kf8Mobi = firstMobiHeader(kf8Slice)
            ?: return coverIndexFrom(mobiAt, mobiSlice, firstResource)
        val kf8Cover = exthValue(kf8Slice, kf8Mobi, exthCoverTag)
            ?: return coverIndexFrom(mobiAt, mobiSlice, firstResource)
        // The KF8 cover entry is added to firstResource, which was read from the first MOBI
        // header, not from the KF8 header.
        return firstResource.toInt() + kf8Cover.toInt()
    }

    private fun coverIndexFrom(mobiAt: Int, record0: ByteArray, firstResource: Long): Int? {
        // The EXTH flags are at MOBI offset 112, and bit 0x40 must be set before the EXTH block is
        // searched.
        val exthFlags = readBE32(record0, mobiAt + 112).toInt()
        if (exthFlags and 0x40 == 0) return null
        val cover = exthValue(record0, mobiAt, exthCoverTag) ?: return null
        return firstResource.toInt() + cover.toInt()
    }

    /**
     * Tries offset 0 first, then scans every "MOBI" match until one passes validMobiHeader, so
     * that stray matches in other bytes are skipped.
     */
    private fun firstMobiHeader(data: ByteArray): Int? {
        if (data.size >= 4 && data.copyOfRange(0, 4).contentEquals("MOBI".toByteArray()) &&
            validMobiHeader(data, 0)
        ) {
            return 0
        }
        val needle = "MOBI".toByteArray()
        var search = 0
        while (search < data.size) {
            val idx = indexOf(data, needle, search)
            if (idx < 0) break
            if (validMobiHeader(data, idx)) return idx
            search = idx + 1
        }
        return null
    }

    private fun validMobiHeader(data: ByteArray, at: Int): Boolean {
        // Requiring 116 bytes makes sure the EXTH flags read at offset 112 lies inside the data.
        // The declared header length must fall in 200..5000, with "EXTH" directly after the
        // header.
        if (at + 116 > data.size) return false
        val headerLen = readBE32(data, at + 4).toInt()
        if (headerLen < 200 || headerLen > 5000) return false
        val extPos = at + headerLen
        if (extPos + 4 > data.size) return false
        val extTag = data.copyOfRange(extPos, extPos + 4)
        return extTag.contentEquals("EXTH".toByteArray())
    }

    private suspend fun loadRecord0Header(
        start: Int,
        length: Int,
        fetch: suspend (Int, Int) -> Result<ByteArray>,
    ): ByteArray? {
        // Records shorter than the cap are fetched whole.
        val fetchLen = minOf(length, record0HeaderFetchBytes)
        val bytes = fetch(start, fetchLen).getOrNull() ?: return null
        if (bytes.size <= record0HeaderLen) return null
        // The compression type is the first 16-bit field of the record, and Huff/cdic records are
        // rejected here.
        val compression = readBE16(bytes, 0)
        if (compression == huffCompression) return null
        return bytes.copyOfRange(record0HeaderLen, bytes.size)
    }

    private fun recordOffsets(info: ByteArray, count: Int): List<Int> {
        if (info.size < count * 8) return emptyList()
        return (0 until count).map { readBE32(info, it * 8).toInt() }
    }

    private fun recordLength(offsets: List<Int>, index: Int, fileSize: Int): Int? {
        if (index !in offsets.indices) return null
        val start = offsets[index]
        if (start < 0 || start >= fileSize) return null
        // The last record runs to the end of the file. For example, offsets [1000, 5000] with
        // fileSize 9000 give lengths of 4000 and 4000.
        val end = if (index + 1 < offsets.size) offsets[index + 1] else fileSize
        if (end <= start || end > fileSize) return null
        return end - start
    }

    /**
     * Walks EXTH entries of tag, length and data, and returns the first 4 data bytes of the first
     * entry with a matching tag. The end is clamped to the fetched bytes, so a truncated block
     * gives null.
     */
    private fun exthValue(record0: ByteArray, mobiAt: Int, tag: Int): Long? {
        val headerLen = readBE32(record0, mobiAt + 4).toInt()
        if (headerLen <= 0 || headerLen >= 1_000_000) return null
        val exthAt = mobiAt + headerLen
        if (record0.size < exthAt + 12) return null
        if (!record0.copyOfRange(exthAt, exthAt + 4).contentEquals("EXTH".toByteArray())) return null
        val exthLen = readBE32(record0, exthAt + 4).toInt()
        val count = readBE32(record0, exthAt + 8).toInt()
        val end = minOf(record0.size, exthAt + exthLen)
        var pos = exthAt + 12
        repeat(count) {
            if (pos + 8 > end) return null
            val recTag = readBE32(record0, pos).toInt()
            val recLen = readBE32(record0, pos + 4).toInt()
            // A length below 8 would stop pos from advancing past the entry header, so it is
            // rejected.
            if (recLen < 8 || pos + recLen > end) return null
            if (recTag == tag && recLen >= 12) return readBE32(record0, pos + 8)
            pos += recLen
        }
        return null
    }

    private fun decodeImage(data: ByteArray): Bitmap? {
        BitmapFactory.decodeByteArray(data, 0, data.size)?.let { return it }
        // If a plain decode fails, retries with a few leading bytes skipped. It then searches for
        // a JPEG start marker and then a PNG signature, and decodes from whichever it finds.
        for (skip in listOf(4, 8, 16)) {
            if (data.size > skip) BitmapFactory.decodeByteArray(data, skip, data.size - skip)?.let { return it }
        }
        indexOf(data, byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte()), 0).takeIf { it >= 0 }?.let { start ->
            BitmapFactory.decodeByteArray(data, start, data.size - start)?.let { return it }
        }
        indexOf(data, byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47), 0).takeIf { it >= 0 }?.let { start ->
            BitmapFactory.decodeByteArray(data, start, data.size - start)?.let { return it }
        }
        return null
    }

    /**
     * Scans byte by byte with no skip table. It returns -1 when the pattern is empty or not found.
     */
    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        if (pattern.isEmpty() || from >= data.size) return -1
        var i = from
        while (i <= data.size - pattern.size) {
            var match = true
            for (j in pattern.indices) {
                if (data[i + j] != pattern[j]) {
                    match = false
                    break
                }
            }
            if (match) return i
            i++
        }
        return -1
    }

    private fun readBE16(data: ByteArray, offset: Int): Int {
        // Reads past the end return 0 instead of throwing, so callers see missing bytes as zero
        // values.
        if (offset + 1 >= data.size) return 0
        return ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
    }

    /**
     * Returns Long, so 0xFFFFFFFF stays positive and can be compared with the all-ones sentinel.
     */
    private fun readBE32(data: ByteArray, offset: Int): Long {
        if (offset + 3 >= data.size) return 0L
        return ((data[offset].toLong() and 0xFF) shl 24) or
            ((data[offset + 1].toLong() and 0xFF) shl 16) or
            ((data[offset + 2].toLong() and 0xFF) shl 8) or
            (data[offset + 3].toLong() and 0xFF)
    }
}
