package com.vellaren.client.model

/**
 * 导入结果类
 */
data class ComicImportResult(
    val itemId      : String,
    val comicName   : String,
    val isDuplicate : Boolean = false
)
