/*
 * Names the integer read states 0, 1 and 2.
 */
package com.vellaren.client.model

enum class ComicReadStatus(val value: Int) {
    UNREAD(0),
    READING(1),
    READ(2);

    companion object {
        /**
         * Unknown values such as 5 fall back to UNREAD instead of throwing.
         */
        fun from(value: Int): ComicReadStatus = entries.firstOrNull { it.value == value } ?: UNREAD
    }
}
