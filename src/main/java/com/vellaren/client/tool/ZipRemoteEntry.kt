package com.vellaren.client.tool

/** 远程 zip 中单个条目的元数据。 */
data class ZipRemoteEntry(
    val path: String,
    /** compression method：0 = stored，8 = deflate。 */
    val method: Int,
    val compressedSize: Int,
    val uncompressedSize: Int,
    /** 本地文件头的偏移量。 */
    val localOffset: Int,
)
