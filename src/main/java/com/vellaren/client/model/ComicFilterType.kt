package com.vellaren.client.model

/**
 * 书籍过滤类型
 */
enum class ComicFilterType {
    ALL,     // 全部书籍
    UNREAD,  // 未读
    READING, // 阅读中
    READ     // 已读
}
