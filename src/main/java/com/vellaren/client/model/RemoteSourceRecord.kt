/*
 * Describes one saved remote source connection. It stores the kind as a raw string and resolves it
 * to the enum only when read. The two secondary constructors fill either the URL fields or the
 * host and share fields and leave the others null.
 */
package com.vellaren.client.model

import java.util.UUID

/**
 * Defaults are evaluated on each construction, so every record gets a fresh UUID and a creation
 * time in seconds with a millisecond fraction (2500 ms becomes 2.5). Data-class equality compares
 * every field, sourceId included.
 */
data class RemoteSourceRecord(
    val sourceId:   String  = UUID.randomUUID().toString(),
    var name:       String,
    val type:       String,   // RemoteSourceType.value
    var baseURL:    String? = null,
    var host:       String? = null,
    var share:      String? = null,
    var shareSmbUrl: String? = null,   // 完整 smb://host/share URL
    var path:       String? = null,
    var username:   String? = null,
    var password:   String? = null,
    var createdAt:  Double  = System.currentTimeMillis() / 1000.0,
) {
    /**
     * Returns null when the stored string matches no enum value.
     */
    val sourceType: RemoteSourceType?
        get() = RemoteSourceType.from(type)

    // WebDAV / HTTP constructor
    constructor(
        name: String,
        sourceType: RemoteSourceType,
        baseURL: String? = null,
        path: String? = null,
        username: String? = null,
        password: String? = null,
    ) : this(
        name = name,
        type = sourceType.value,
        baseURL = baseURL,
        path = path,
        username = username,
        password = password,
    )

    // SMB constructor
    constructor(
        name: String,
        sourceType: RemoteSourceType,
        host: String?,
        share: String?,
        path: String? = null,
        username: String? = null,
        password: String? = null,
    ) : this(
        name = name,
        type = sourceType.value,
        host = host,
        share = share,
        path = path,
        username = username,
        password = password,
    )
}
