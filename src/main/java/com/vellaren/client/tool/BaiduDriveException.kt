package com.vellaren.client.tool

class BaiduDriveException(
    val kind: Kind,
    message: String,
) : Exception(message) {
    /**
     * Kind lets callers branch on the cause, while the message is meant for display.
     */
    enum class Kind {
        INVALID_URL,
        AUTH_FAILED,
        TOKEN_FAILED,
        HTTP,
        API,
        PARSE,
        DOWNLOAD,
    }
}
