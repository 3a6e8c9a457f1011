/*
 * Describes one comic entry: its file, its cover, its reading progress, and its favorite and pin
 * state.
 */
package com.vellaren.client.model

/**
 * itemId, coverColorHex and badge are val, while the other fields are var, so callers update them
 * in place.
 */
data class ComicItemRecord(
    val itemId: String,
    var title: String,
    var filePath: String,
    val coverColorHex: String,
    var coverPath: String? = null,
    var progress: String? = null,
    val badge: String? = null,
    var createTime: Double = 0.0,
    var lastViewTime: Double? = null,
    var readStatus: Int = 0,
    var readPage: Int = 0,
    var isFavorite: Boolean = false,
    var favoriteTime: Double? = null,
    var isPinned: Boolean = false,
    var pinTime: Double? = null,
    var fileMd5: String? = null
)
