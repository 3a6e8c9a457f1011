/*
 * Mutable in-memory form of a stored book entry, built from a ComicItemRecord and written back
 * with toRecord, converting the cover color between an Int and a #RRGGBB string and the read
 * status through ComicReadStatus. Two derived strings serve display: the title with the file's
 * lowercase extension appended, and a relative last-viewed label. Times are Unix seconds held as
 * Double.
 */
package com.vellaren.client.model

import com.vellaren.client.tool.ColorDefine
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 书籍Model
 */
class ComicItemModel(
    val itemId        : String,
    var coverColor    : Int,
    var title         : String,
    var progress      : String?        = null,
    var badge         : String?        = null,
    var createTime    : Double         = 0.0,
    var lastViewTime  : Double?        = null,
    var readStatus    : ComicReadStatus= ComicReadStatus.UNREAD,
    var readPage      : Int            = 0,
    var filePath      : String         = "",    // 文件路径
    var coverPath     : String?        = null,  // 封面图路径
    var isFavorite    : Boolean        = false,
    var favoriteTime  : Double?        = null,
    var isPinned      : Boolean        = false,
    var pinTime       : Double?        = null,
    var fileMd5       : String?        = null
) {
    /**
     * A favorited record without favoriteTime falls back to createTime, so every favorite carries
     * a time after loading.
     */
    constructor(record: ComicItemRecord) : this(
        itemId        = record.itemId,
        coverColor    = ColorDefine.hex(record.coverColorHex),
        title         = record.title,
        progress      = record.progress,
        badge         = record.badge,
        createTime    = record.createTime,
        lastViewTime  = record.lastViewTime,
        readStatus    = ComicReadStatus.from(record.readStatus),
        readPage      = record.readPage,
        filePath      = record.filePath,
        coverPath     = record.coverPath,
        isFavorite    = record.isFavorite,
        favoriteTime  = record.favoriteTime ?: if (record.isFavorite) record.createTime else null,
        isPinned      = record.isPinned,
        pinTime       = record.pinTime,
        fileMd5       = record.fileMd5
    )

    /**
     * Inverse of the record constructor; favoriteTime is saved as it now stands, including any
     * createTime fallback applied on load.
     */
    fun toRecord(): ComicItemRecord = ComicItemRecord(
        itemId        = itemId,
        title         = title,
        filePath      = filePath,
        coverColorHex = getCoverColorHex(),
        coverPath     = coverPath,
        progress      = progress,
        badge         = badge,
        createTime    = createTime,
        lastViewTime  = lastViewTime,
        readStatus    = readStatus.value,
        readPage      = readPage,
        isFavorite    = isFavorite,
        favoriteTime  = favoriteTime,
        isPinned      = isPinned,
        pinTime       = pinTime,
        fileMd5       = fileMd5
    )

    /**
     * Drops the alpha byte and pads to six hex digits, e.g. 0xFF00A0FF becomes #00A0FF.
     */
    private fun getCoverColorHex(): String =
        "#%06X".format(coverColor and 0xFFFFFF)

    /** 展示标题，自动追加文件后缀 */
    val displayTitle: String get() {
        val fileSuffix = getFileSuffix()
        return if (fileSuffix.isEmpty()) title else "${title}${fileSuffix}"
    }

    private fun getFileSuffix(): String {
        val lastPart = filePath.substringAfterLast('/')
        val dot      = lastPart.lastIndexOf('.')
        // Needs a dot that is neither first nor last, so names like .cbz or ending in a dot get no
        // suffix; Vol1.CBZ yields .cbz.
        return if (dot > 0 && dot < lastPart.length - 1) {
            val suffix = lastPart.substring(dot + 1).lowercase(Locale.ROOT)
            ".$suffix"
        } else {
            ""
        }
    }

    val lastViewTimeText: String? get() {
        val ts = lastViewTime ?: return null
        if (ts <= 0) return null

        val nowMs  = System.currentTimeMillis()
        // Seconds are scaled to milliseconds to compare against the system clock.
        val thenMs = (ts * 1000).toLong()
        val diffMs = nowMs - thenMs
        val days   = TimeUnit.MILLISECONDS.toDays(diffMs)

        return when {
            days == 0L -> {
                when {
                    diffMs < 60_000L    -> "刚刚"
                    diffMs < 3_600_000L -> "${diffMs / 60_000}分钟前"
                    else                -> {
                        // Within day zero the gap is under 24 hours, e.g. 7,200,000 ms gives 2小时前.
                        val hours = (diffMs / 3_600_000).coerceIn(1L, 24L)
                        "${hours}小时前"
                    }
                }
            }
            // Gaps of 1 to 30 whole days show a count, e.g. 90,000,000 ms is 1 day; older times
            // show the date.
            days <= 30 -> "${days}天前"
            else       -> dateFormatter.format(Date(thenMs))
        }
    }

    companion object {
        /**
         * Shared by all instances, using the default locale in effect when the class first loads.
         */
        private val dateFormatter =
            SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
    }
}
