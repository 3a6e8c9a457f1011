package com.vellaren.client.cache

import android.content.Context

/** 压缩包解压缓存。 */
class ArchiveUnpackCache(context: Context) : UnpackCacheBase(context, "ArchiveUnpack")
