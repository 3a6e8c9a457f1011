package com.vellaren.client.model

/**
 * Names four shelf views: disk, bookmarks, favorites and recent items.
 */
enum class LocalShelfMode {
    DISK,
    BOOKMARKS,
    FAVORITES,
    RECENT
}
