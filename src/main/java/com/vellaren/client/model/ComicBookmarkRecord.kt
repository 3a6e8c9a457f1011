/*
 * Bookmark of one page of an item; defaults supply a random UUID id and a creation time in Unix
 * seconds.
 */
package com.vellaren.client.model

import java.util.UUID

data class ComicBookmarkRecord(
    val bookmarkId : String = UUID.randomUUID().toString(),
    val itemId     : String,
    var title      : String,
    val pageIndex  : Int,
    var note       : String? = null,
    val createTime : Double  = System.currentTimeMillis() / 1000.0
)
