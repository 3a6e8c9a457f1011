package com.vellaren.client.cache

import android.content.Context

/** EPUB 解压缓存。 */
class EpubUnpackCache(context: Context) : UnpackCacheBase(context, "EpubUnpack")
